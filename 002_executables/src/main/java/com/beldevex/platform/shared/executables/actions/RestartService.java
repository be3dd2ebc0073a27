/*
 * Restarts a Windows service by name through two delegated actions: a StopService for the service
 * name, then a StartService only if the stop reported success. The step returns the start result
 * when both run, or the stop result when stopping fails, so a failed stop never leads to a start
 * attempt. Non-Windows hosts are rejected before either action is created.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

@ActionDescriptor(
                  name = "Restart Windows Service",
                  description = "This step restarts a windows service by its service name or display name."
                                + " The step supports Windows systems only.",
                  category = "OS.Windows")
/**
 * This action gets a ServiceName and stops, then starts the given service on the local machine
 * 
 */
public class RestartService extends Action {

    /**
     * Passed unchanged to both the stop and the start action.
     */
    @ParameterDescriptor(
    					description="The service name or display name of service to stop, "
                        			+ "the name specified is case-insensitive but must be the exact service name or exact display name.",
    					nullable = false,
    					out = false
    					)
    private String serviceName;
		                         
    /**
     * The OS check in execute uses its own one-element array with the same single entry, not this
     * field.
     */
    @ParameterDescriptor(
                          description = "List of supported OSes",
                          hidden = true)
    private String[] oses = {"Windows"};
    
	private static final long serialVersionUID = -8181216327024217883L;

    @Override
    public Result execute() {
        if (!UtilsPack.filterOS(new String[]{"Windows"})) {
            String msg = UtilsPack.join("Incompatible OS. This action is for MS Windows platform only.");
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        
        // The isDebugEnabled guards keep the string concatenation from running when debug logging
        // is off.
        if(_log.isDebugEnabled()) {
        	_log.debug("Creating action for stopping the service " + this.getServiceName());
        }
        StopService stopService = new StopService();
        stopService.setServiceName(this.getServiceName());
        if(_log.isDebugEnabled()) {
        	_log.debug("About to stop service " + this.getServiceName());
        }
        // The stop and start actions are created fresh and run directly through execute, on this
        // thread, one after the other.
        Result stopResult = stopService.execute();
        _log.info(String.format("Result of stopping service [%s] is [%s]", this.getServiceName(), stopResult));
        
        Result finalResult;
        if(stopResult.isResult()) {
	        if(_log.isDebugEnabled()) {
	        	_log.debug("Creating action for starting the service " + this.getServiceName());
	        }
	        StartService startService = new StartService();
	        startService.setServiceName(this.getServiceName());
	        if(_log.isDebugEnabled()) {
	        	_log.debug("About to start service " + this.getServiceName());
	        }
	        Result startResult = startService.execute();
	        _log.info(String.format("Result of starting service [%s] is [%s]", this.getServiceName(), startResult));
	        
	        finalResult = startResult;
        } else {
        	// Example: a stop result whose isResult is false is returned as it is, and no
        	// StartService is ever created.
        	finalResult = stopResult;
        }
        return finalResult;
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * @param serviceName
     *            the serviceName to set
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

}
