package com.beldevex.platform.shared.lifecycle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops or restarts this agent process. Both end the process once the thread that asked has done
 * its remaining work (a restart-host step still runs its reboot command after stop()).
 */
public class LifecycleManager {
    private static final Logger _log = LoggerFactory.getLogger(LifecycleManager.class);

    /** Set in the environment of an agent process that {@link #restart()} started. */
    public static final String RESTARTED_ENV = "BELDEVEX_AGENT_RESTARTED";

    /**
     * Both are guarded by this object's monitor; endingCaller is the thread the process waits for
     * before exiting.
     */
    private boolean ending;
    private Thread endingCaller;

    /**
     * Stops the agent: the process ends.
     */
    public void stop() {
        _log.info("Stopping the agent.");
        end();
    }

    /**
     * Starts the agent again with the command line this process was started with, then ends this
     * process. The new process finds {@value #RESTARTED_ENV} in its environment.
     */
    public void restart() {
        List<String> commandLine = commandLine();
        if (commandLine == null) {
            _log.error("Cannot restart the agent: the command line of this process is not known.");
            return;
        }
        _log.info("Restarting the agent with the same command line.");
        if (_log.isDebugEnabled()) {
            _log.debug("Command line: " + commandLine);
        }
        // Same working directory and the same console, so the new process sees relative paths and
        // logs the same way this one does.
        ProcessBuilder builder = new ProcessBuilder(commandLine).directory(new File(System.getProperty("user.dir"))).inheritIO();
        builder.environment().put(RESTARTED_ENV, "true");
        try {
            // Started before end(), so a failed start leaves this agent running.
            builder.start();
        } catch (IOException e) {
            _log.error("Cannot restart the agent.", e);
            return;
        }
        end();
    }

    /**
     * The command line of this process: the program, then the arguments as /proc gives them (the
     * JDK gives no arguments for a long command line), else as the JDK gives them.
     */
    private static List<String> commandLine() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        if (!info.command().isPresent()) {
            return null;
        }
        List<String> commandLine = new ArrayList<String>();
        commandLine.add(info.command().get());
        File procCommandLine = new File("/proc/self/cmdline");
        try {
            if (procCommandLine.canRead()) {
                // Arguments are NUL-separated, and split drops the trailing empty piece. The first
                // entry, the program, is skipped because info.command() already gave it.
                String[] args = new String(Files.readAllBytes(procCommandLine.toPath()), Charset.defaultCharset()).split("\0");
                commandLine.addAll(Arrays.asList(args).subList(1, args.length));
                return commandLine;
            }
        } catch (IOException e) {
            _log.warn("Cannot read " + procCommandLine, e);
        }
        if (!info.arguments().isPresent()) {
            return null;
        }
        commandLine.addAll(Arrays.asList(info.arguments().get()));
        return commandLine;
    }

    /**
     * Whether this agent process was started by {@link #restart()}.
     */
    public boolean isRestarted() {
        return System.getenv(RESTARTED_ENV) != null;
    }

    /**
     * Waits while a stop or restart is under way (the process then ends and this never returns),
     * or until timeoutMs passed without one being asked for. It returns at once to the thread that
     * asked for the stop or restart, whose end the process waits for.
     */
    public synchronized void awaitEnd(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        long left = timeoutMs;
        // The loop guards against spurious wakeups and recomputes what is left of the timeout.
        while (!ending && left > 0) {
            wait(left);
            left = deadline - System.currentTimeMillis();
        }
        // The asking thread must not block here: the ending thread joins it, so the process would
        // never exit.
        while (ending && Thread.currentThread() != endingCaller) {
            wait();
        }
    }

    private synchronized void end() {
        final Thread caller = Thread.currentThread();
        ending = true;
        endingCaller = caller;
        // Wakes the threads in awaitEnd so they move on to the unbounded wait.
        notifyAll();
        Thread ender = new Thread("AgentEnd") {
            @Override
            public void run() {
                try {
                    // System.exit runs only once the caller has finished, so its remaining work,
                    // such as a reboot command, completes first.
                    caller.join();
                } catch (InterruptedException e) {
                    _log.warn("Interrupted while waiting for [" + caller.getName() + "]");
                }
                _log.info("Agent process ends.");
                System.exit(0);
            }
        };
        ender.start();
    }
}
