/*
 * Restarts the agent process. execute first copies an optional update properties file to
 * ./update.properties and aborts only if that copy fails. It then pauses the current flow
 * controller and starts a named background thread, which waits one second and calls
 * LifecycleManager.restart. The action returns success as soon as the thread has started, so its
 * result is produced before the restart actually happens.
 */
package com.beldevex.platform.shared.executables.actions.agentdeployment;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.LocalAction;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.flowcontrol.FlowManager;
import com.beldevex.platform.shared.lifecycle.LifecycleManager;
import com.beldevex.platform.shared.lifecycle.LifecycleManagerFactory;
import com.beldevex.platform.shared.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * This action will restart the Beldevex agent process
 */
@ActionDescriptor(
        name = "Restart Agent",
        description = "This action will restart the Beldevex agent process",
        category = "System"
)
public class RestartAgentAction extends LocalAction {

    /**
     * Fixed copy target, resolved against the process working directory.
     */
    public static final String UPDATE_PROPERTIES_LOCATION = "./update.properties";

    /**
     * When the path is null or the file does not exist, copyUpdateProperties skips the copy and
     * the restart still goes ahead.
     */
    @ParameterDescriptor(description = "The path of the update properties file. Explicit values can be set or using File Paramter.", defaultValueAsString = "files/update.properties", out = false)
    private String updatePropertiesPath;

    private static final long serialVersionUID = 2450736045065307675L;

    @Override
    public Result execute() {

        // Only an IOException during the copy stops the restart; a missing source file does not.
        if (!copyUpdateProperties()) {
            return new BooleanResult(false, "Could not copy update.properties to Agent root directory.");
        }

        LifecycleManager lifecycleManager = LifecycleManagerFactory.getManager();

        RestartAgent ra = new RestartAgent(lifecycleManager);
        // The flow controller is paused before the restart thread starts, and the thread is
        // started only after the pause.
        FlowManager.getMyFlowController().pause();
        _log.debug("Starting restart thread.");
        ra.start();
        _log.debug("Finishing action.");
        return new BooleanResult(true, "Restart agent sequence finished.");
    }

    /**
     * Restarts the agent after a one second delay.
     */
    public class RestartAgent extends Thread {
        /**
         * Set once in the constructor and never null, because the constructor rejects null.
         */
        LifecycleManager lifecycleManager;

        public RestartAgent(LifecycleManager lifecycleManager) {
            // Rejects a null manager at construction time rather than letting run fail later on
            // the restart thread.
            if (lifecycleManager == null)
                throw new NullPointerException();
            this.lifecycleManager = lifecycleManager;
            setName("AgentRestart");
            _log.debug("AgentRestart initiated");
        }

        @Override
        public void run() {
            _log.info("Waiting 1 sec.");
            try {
                // If the thread is interrupted during the one-second delay, it logs the error and
                // returns without restarting.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                _log.error("Exception caught", e);
                return;
            }
            _log.info("Restarting...");
            lifecycleManager.restart();
        }
    }

    /**
     * Copy the configured update properties to ./update.properties if such a file exists.
     * @return false if there is a problem with this step
     */
    private boolean copyUpdateProperties() {
        // A null path or a missing source file falls through to return true without copying
        // anything.
        if (updatePropertiesPath != null) {
            File updatePropsFile = new File(updatePropertiesPath);
            if (updatePropsFile.exists()) {
                File targetFile = new File(UPDATE_PROPERTIES_LOCATION);
                if (targetFile.exists()) {
                    // Any existing target is deleted before the copy, so the copied file replaces
                    // it.
                    targetFile.delete();
                }
                try {
                    FileUtils.copyFile(updatePropsFile, targetFile, true);
                } catch (IOException e) {
                    _log.error("Exception caught", e);
                    return false;
                }
            }
        }
        return true;
    }

    public String getUpdatePropertiesPath() {
        return updatePropertiesPath;
    }

    public void setUpdatePropertiesPath(String updatePropertiesPath) {
        this.updatePropertiesPath = updatePropertiesPath;
    }
}
