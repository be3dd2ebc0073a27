/*
 * Pauses the current flow, then stops the agent's lifecycle manager on a separate thread so the
 * agent can be restarted by hand. execute returns its success result right after starting that
 * thread, and the stop itself happens at least one second after the thread starts.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.datamodel.LocalAction;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.flowcontrol.FlowManager;
import com.beldevex.platform.shared.lifecycle.LifecycleManager;
import com.beldevex.platform.shared.lifecycle.LifecycleManagerFactory;

@ActionDescriptor(name = "Wait For Manual Restart", description = "This step will put the agent it runs on into a safe state, so the the agent service or the host can be restarted." +
		"NOTE: in order to continue the process after this step has finished, agent service needs to be restarted.", category = "Control")
public class WaitForManualRestartAction extends LocalAction 
{

	private static final long serialVersionUID = 7460743440050664552L;
		
	@Override
	public Result execute() 
	{
		LifecycleManager lifecycleManager = LifecycleManagerFactory.getManager();
		
		SaveState rm = new SaveState (lifecycleManager);
		// The flow is paused before the stopping thread is started.
		FlowManager.getMyFlowController().pause();
		rm.start();
		
		return new BooleanResult(true, "Agent is being put into a safe state. Manually restart the agent to proceed.");
	}
	
	/**
	 * An inner (non-static) thread, so it can use the outer action's _log; its constructor rejects
	 * a null manager.
	 */
	public class SaveState extends Thread
	{
		LifecycleManager lifecycleManager;
		
		public SaveState (LifecycleManager lifecycleManager)
		{
			if (lifecycleManager == null)
				throw new NullPointerException();
			this.lifecycleManager = lifecycleManager;
		}
		
		@Override
		public void run() {
			try {
				// If the thread is interrupted during this wait, the stop is skipped and only an
				// error is logged.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				_log.error("Exception caught", e);
				return;
			}
			lifecycleManager.stop();
		}
	}

}
