/*
 * Hands out implementations of the logic interfaces without a compile-time link to them. Each
 * getter loads a fixed class name through the action storage class loader from StorageManager,
 * instantiates it through createAction and casts it to its interface, so every call makes a new
 * instance. Any failure on that path, whether the class is missing, has no usable constructor or
 * does not implement the interface, is rethrown as a RuntimeException that keeps the cause.
 */
package com.beldevex.platform.shared.logics;

import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.storage.StorageManager;

public class LogicsFactory {

    /**
     * Fully qualified implementation class names resolved only at runtime, so renaming or moving
     * those classes breaks the matching getter with no compile error.
     */
    private static final String LAUNCH_SCRIPT_LOGIC = "com.beldevex.platform.shared.executables.actions.appserver.ibm_v2.LaunchScriptAction";
    private static final String RUN_COMMAND_LINE_LOGIC = "com.beldevex.platform.shared.executables.actions.exec.RunCommandLine";
    private static final String HTTP_DOWNLOAD_LOGIC = "com.beldevex.platform.shared.executables.actions.http.HttpDownloadFile";
    private static final String HTTP_UPLOAD_LOGIC = "com.beldevex.platform.shared.executables.actions.http.HttpUploadFile";
    private static final String HTTP_REST_LOGIC = "com.beldevex.platform.shared.executables.actions.RESTAction";
    private static final String HTTP_ACCESSURL_LOGIC = "com.beldevex.platform.shared.executables.actions.AccessURL";

    public static final RunJythonScriptLogic getRunJythonScriptLogic() {
        try {
            Class logicClass = StorageManager.getActionStorageClassLoader().loadClass(LAUNCH_SCRIPT_LOGIC);
            return (RunJythonScriptLogic)createAction(logicClass);
        } catch (Throwable e) {
            throw new RuntimeException("Cannot instantiate run Jython script logic. Please verify that your classpath includes WAS actions jar", e);
        }
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor; instances that are also an
     * Action have initialize called before they are returned.
     */
    private static Object createAction(Class logicClass) throws InstantiationException, IllegalAccessException {
        Object action = logicClass.newInstance();
        // Objects that are not an Action are returned as built, with no initialization step.
        if (action instanceof Action) {
            ((Action) action).initialize();
        }
        return action;
    }

    public static final RunCommandLineLogic getRunCommandLineLogic() {
        try {
            Class logicClass = StorageManager.getActionStorageClassLoader().loadClass(RUN_COMMAND_LINE_LOGIC);
            return (RunCommandLineLogic)createAction(logicClass);
        } catch (Throwable e) {
            throw new RuntimeException("Cannot instantiate run command line logic. Please verify that your classpath includes Beldevex actions jar",e);
        }
    }
    
    public static final HttpDownloadLogic getHttpDownloadLogic() {
        try {
            Class logicClass = StorageManager.getActionStorageClassLoader().loadClass(HTTP_DOWNLOAD_LOGIC);
            return (HttpDownloadLogic)createAction(logicClass);
        } catch (Throwable e) {
            throw new RuntimeException("Cannot instantiate http download logic. Please verify that your classpath includes Beldevex actions jar",e);
        }
    }
    
    public static final HttpUploadLogic getHttpUploadLogic() {
        try {
            Class logicClass = StorageManager.getActionStorageClassLoader().loadClass(HTTP_UPLOAD_LOGIC);
            return (HttpUploadLogic)createAction(logicClass);
        } catch (Throwable e) {
            throw new RuntimeException("Cannot instantiate upload http logic. Please verify that your classpath includes Beldevex actions jar",e);
        }
    }

    public static final HttpRestLogic getHttpRestLogic() {
        try {
            Class logicClass = StorageManager.getActionStorageClassLoader().loadClass(HTTP_REST_LOGIC);
            return (HttpRestLogic)createAction(logicClass);
        } catch (Throwable e) {
            throw new RuntimeException("Cannot instantiate REST http logic. Please verify that your classpath includes Beldevex actions jar",e);
        }
    }

    public static final HttpAccessUrlLogic getHttpAccessUrlLogic() {
        try {
            Class logicClass = StorageManager.getActionStorageClassLoader().loadClass(HTTP_ACCESSURL_LOGIC);
            return (HttpAccessUrlLogic)createAction(logicClass);
        } catch (Throwable e) {
            throw new RuntimeException("Cannot instantiate http access url logic. Please verify that your classpath includes Beldevex actions jar",e);
        }
    }
}
