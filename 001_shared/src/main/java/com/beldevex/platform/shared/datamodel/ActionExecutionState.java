package com.beldevex.platform.shared.datamodel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.linux.LinuxFunctions;
import com.beldevex.platform.shared.util.linux.struct.Passwd;
import com.beldevex.platform.shared.utils.OSUtils;
import com.jniwrapper.AnsiString;
import com.jniwrapper.Int;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;

/**
 * Runs an already prepared step through the normal execution state.
 */
public final class ActionExecutionState {

    private ActionExecutionState() {
    }

    public static final class Execute {

        private Execute() {
        }

        /**
         * Runs the step's {@link Action#execute()} and stores its result on the step. A step with credentials
         * runs on Unix in a separate process as that user. Returns false (with a failure result stored) when
         * the step threw. Never throws.
         */
        public static boolean exec(Action action) {
            try {
                action.setState(com.beldevex.platform.shared.datamodel.execution.StepState.RUNNING);
                Result result;
                if (action.remoteProcessExecutionNeeded() && OSUtils.isUnix()) {
                    result = runAsUser(action);
                } else {
                    if (action.remoteProcessExecutionNeeded()) {
                        Action._log.warn("Running [" + action.getClass().getSimpleName() + "] in the agent process; the user ["
                                + action.getCredentialsUsername() + "] is not switched to");
                    }
                    result = action.execute();
                }
                action.setResult(result);
                action.setState(com.beldevex.platform.shared.datamodel.execution.StepState.FINISHED);
                return true;
            } catch (Throwable t) {
                Action._log.error("Execution of [" + action.getClass().getSimpleName() + "] failed: " + t.getMessage(), t);
                action.setResult(new BooleanResult(false, "Execution of [" + action.getClass().getSimpleName() + "] failed: " + t, t));
                action.setState(com.beldevex.platform.shared.datamodel.execution.StepState.FAILED);
                return false;
            }
        }

        /**
         * Hands the step to a child JVM that takes on the user's real and effective ids (see {@link ActionExecutionState#main})
         * and returns the result it wrote back. The fields the step set there, its output fields among them, are
         * copied onto this step.
         */
        private static Result runAsUser(Action action) throws Exception {
            File in = Files.createTempFile("step", ".in").toFile();
            File out = File.createTempFile("step", ".out");
            try {
                try (ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(in))) {
                    stream.writeObject(action);
                }
                String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
                for (ClassLoader loader = action.getClass().getClassLoader(); loader != null; loader = loader.getParent()) {
                    if (loader instanceof URLClassLoader) {
                        for (URL url : ((URLClassLoader) loader).getURLs()) {
                            classPath.append(File.pathSeparator).append(new File(url.toURI()).getPath());
                        }
                    }
                }
                Process process = new ProcessBuilder(java, "-cp", classPath.toString(),
                        ActionExecutionState.class.getName(), action.getCredentialsUsername(), in.getPath(), out.getPath())
                        .inheritIO().start();
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    return new BooleanResult(false, "The process running as [" + action.getCredentialsUsername() + "] ended with code " + exitCode);
                }
                try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(out))) {
                    Result result = (Result) stream.readObject();
                    copyFields(stream.readObject(), action);
                    return result;
                }
            } finally {
                in.delete();
                out.delete();
            }
        }

        /**
         * Copies each non-static, non-transient field of from onto to; the enclosing object of an inner step is
         * copied into, not replaced.
         */
        private static void copyFields(Object from, Object to) throws IllegalAccessException {
            for (Class<?> type = to.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (field.isSynthetic()) {
                        copyFields(field.get(from), field.get(to));
                    } else {
                        field.set(to, field.get(from));
                    }
                }
            }
        }
    }

    /**
     * The separate process of a step run as a user: arguments user, step file, result file. It reads the step,
     * takes on the user's groups and ids for good, runs the step and writes its result, then the step itself.
     */
    public static void main(String[] args) throws Exception {
        Action action;
        try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(args[1]))) {
            action = (Action) stream.readObject();
        }
        try (ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(args[2]))) {
            Passwd passwd = LinuxFunctions.getpwnam(new AnsiString(args[0]));
            Library libc = new Library("libc");
            Int res = new Int(-1L);
            Int gid = new Int(passwd.getPw_gid().getValue());
            Int uid = new Int(passwd.getPw_uid().getValue());
            String[] calls = {"initgroups", "setresgid", "setresuid"};
            Parameter[][] arguments = {{new AnsiString(args[0]), gid}, {gid, gid, gid}, {uid, uid, uid}};
            for (int i = 0; i < calls.length; i++) {
                libc.getFunction(calls[i]).invoke(res, arguments[i]);
                if (res.getValue() != 0L) {
                    System.exit(3);
                }
            }
            Result result;
            try {
                result = action.execute();
            } catch (Exception e) {
                result = new BooleanResult(false, "Execution of [" + action.getClass().getSimpleName() + "] failed: " + e, e);
            }
            stream.writeObject(result);
            stream.writeObject(action);
        }
        System.exit(0);
    }
}
