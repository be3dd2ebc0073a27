/*
 * Kills a process by name, using WinFunctions on Windows and GeneralLinuxUtils otherwise. It then
 * waits and checks whether the process is still running. execute stores the outcome of that second
 * check in flag, and createResult turns flag into the BooleanResult. failIfNotExist decides
 * whether a missing process or a failed kill is reported as success or failure. The hidden state
 * is reset at the start of each run.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.PlatformContext;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.GeneralLinuxUtils;
import com.beldevex.platform.shared.util.windows.WinFunctions;

@Deprecated
@ActionDescriptor(name = "Kill process (deprecated)",
        description = "This action is deprecated. Please use \"Kill process\" action instead. "
        		+ "<br>This action kills a process identified by its name. "
        		+ "The step will fail if either the process name could not "
        		+ "be found or the running user doesn't have permission to kill this process.")

public class KillProcess extends Action {

    @ParameterDescriptor(description = "The name of the process to kill.", nullable = false, out = false)
    private String processName;
    
    /**
     * Values from 1 to 86399 seconds are used as given; 0, negative values or a full day fall back
     * to 5 seconds. For example, 10 gives a 10000 ms wait.
     */
    @ParameterDescriptor(description = "The number of seconds to wait for the process to shutdown. Minimum timeout is 1 second.",
    	    										in = true, out = false, 
    	    										defaultValueAsString = "5", nullable = true)
    private int timeout = 5;

    @ParameterDescriptor(description="Indicates whether to fail if the process could not be found or not enough permissions, True to fail, False to ignore.", 
    		defaultValueAsString = "True", out = false)
    private boolean failIfNotExist = true;
    
    /**
     * First holds the return value of the kill call, which the recheck then overwrites, so only
     * the recheck decides the result.
     */
    @ParameterDescriptor(description="Found or not" ,hidden = true)
    private boolean flag = false;

    @ParameterDescriptor(description="Inner variable" ,hidden = true)
    private int procskilled = 0;

    private static final long serialVersionUID = -4795498529289986227L;

    @Override
    public Result execute() {
    	
    	// Resetting here keeps a reused instance from reporting an earlier run's outcome.
    	setFlag(false);
    	setProcskilled(0);

    	try {
        	if (PlatformContext.isWindows()) {
        		// Validate process name
				if (!WinFunctions.checkIfImageProcessIsRunning(this.processName)) {
					String msg = UtilsPack.join(new String[]{"The process ", this.processName, " is missing."});
		            _log.error(msg);
		            // A missing process returns the negation of failIfNotExist: false with the
		            // default, true when failures are ignored.
		            return new BooleanResult(!this.failIfNotExist, msg);
				}
				
				setFlag(WinFunctions.killProc(this.processName));
				
				// Try to make sure that process was really killed
				// by checking its existence again
				long sleepTime;
        		// The largest accepted value, 86399, becomes 86399000 ms, which still fits in an
        		// int before widening to long.
        		if (timeout > 0 && timeout < 24 * 60 * 60) {
        			sleepTime = timeout * 1_000;
        		} else {
        			sleepTime = 5_000L; // 5 sec.
        		}
        		
       			// This is a fixed wait, not a poll, so the full time always passes even if the
       			// process ends sooner.
       			Thread.sleep(sleepTime);

				setFlag(!WinFunctions.checkIfImageProcessIsRunning(this.processName));
				if (!this.flag) {
					_log.debug("Process " + this.processName + " is still running, failed to kill.");
				}
			} else if (!PlatformContext.isWindows()) {
				if (!GeneralLinuxUtils.checkIfProcessIsRunning(this.processName)) {
					String msg = UtilsPack.join(new String[]{"The process ", this.processName, " is missing."});
		            _log.error(msg);
		            return new BooleanResult(!this.failIfNotExist, msg);
				}
				
				setFlag(GeneralLinuxUtils.kill(this.processName));
				
				// Make sure that process was really killed
				// by checking its existence again
				long timeoutInMillis;
        		if (timeout > 0 && timeout < 24 * 60 * 60) {
        			timeoutInMillis = timeout * 1_000;
        		} else {
        			timeoutInMillis = 5_000L; // 5 sec.
        		}
				
				Thread.sleep(timeoutInMillis);
				setFlag(!GeneralLinuxUtils.checkIfProcessIsRunning(this.processName));
				if (!this.flag) {
					_log.debug("Process " + this.processName + " is still running, failed to kill.");
				}
			}
		} catch (Exception ex) {
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}

    	return createResult();
    }

    /**
     * A set flag gives success, with the Windows text ending "with exit code 1."; otherwise the
     * result is the negation of failIfNotExist.
     */
    private Result createResult() {

        StringBuilder sb = new StringBuilder();

        String osfix = "";
        if (isFlag()) {
        	if (PlatformContext.isWindows()) {
				osfix = "with exit code 1.";
			}
            sb.append(UtilsPack.join(new String[]{"Finished successfully: Process ", this.getProcessName(), " was found and terminated ", osfix}));
            _log.debug(sb.toString());
            return new BooleanResult(true, sb.toString());
        } else {
            sb.append(UtilsPack.join(new String[]{"Process ", this.getProcessName(), " was not killed or no sufficient security permissions available for this process."}));
            _log.debug(sb.toString());
            return new BooleanResult(!this.getFailIfNotExist(), sb.toString());
        }
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public Boolean getFailIfNotExist() {
        return failIfNotExist;
    }

    /**
     * Passing null throws NullPointerException when it is unboxed into the primitive field.
     */
    public void setFailIfNotExist(Boolean failIfNotExist) {
        this.failIfNotExist = failIfNotExist;
    }

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public int getProcskilled() {
		return procskilled;
	}

	public void setProcskilled(int procskilled) {
		this.procskilled = procskilled;
	}
}
