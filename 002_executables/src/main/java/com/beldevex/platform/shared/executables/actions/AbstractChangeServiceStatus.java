/*
 * Windows-only base action that changes the state of the services matching a name or display name,
 * leaving the actual change to a subclass. execute checks the OS, looks up the matching services
 * and wraps each one, then hands the wrappers and a single-thread executor to doAction. A
 * TimeoutException and any other exception each become a failed BooleanResult. The finally block
 * closes every wrapper and shuts the executor down. createResult is the shared way to turn each
 * wrapper's current state, compared with the requested state, into one success or failure message.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.service.Service;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;
import com.beldevex.platform.shared.util.SingleThreadBlockingExecutor;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.WindowsServicesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public abstract class AbstractChangeServiceStatus extends Action {
	
	private static final long serialVersionUID = -3140967010320087432L;

	/**
	 * Passed to a lookup that returns a list, so one value can yield several services, and each of
	 * them is handled and reported.
	 */
	@ParameterDescriptor(description="The service name or display name of service to start, the name specified is case-insensitive "
			       + "but must be the exact service name or exact display name.", nullable = false, out = false)
	private String serviceName;
	/**
	 * Nullable, so it can arrive as null; localPreExecution puts the 30-second default back in
	 * that case.
	 */
	@ParameterDescriptor(description="The time in seconds to wait to check service status after signal was sent.", in = true, out = false, nullable = true, defaultValueAsString = "30")
	private Long timeToWaitForService = 30L;	
	/**
	 * Read only by createResult, and only when no service matched: true reports a failure, false
	 * reports success.
	 */
	@ParameterDescriptor(description="Indicates whether the action should fail if the service is not found.", in = true, out = false, nullable = true, defaultValueAsString = "True")
	private boolean failIfNotFound = true;

	/**
	 * Both the platform filter for execute and the text joined into its incompatible-OS message.
	 */
	final String[] oses = new String[] {"Windows"};

	@Override
	public void localPreExecution() throws ParametersException {
		// Base preprocessing runs first, then a null wait time is replaced, so subclasses can read
		// the value without a null check.
		super.localPreExecution();
		
		if (getTimeToWaitForService() == null) {
			setTimeToWaitForService(30L);
		}
	}
	
    public Result execute() {
		// The OS test comes before any service call, so on other systems nothing is queried; the
		// result is false with "Incompatible OS. This action is for Windows OSes only."
		if (!UtilsPack.filterOS(oses)) {
			String osmsg = UtilsPack.join(oses, ", ");
			String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ",
					osmsg, " OSes only."});
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		
		// Stays null if the lookup throws; closeServices then skips it.
		List<ServiceWrapper> services = null;
		// Created before the try so the finally block shuts it down on every path, including a
		// failed lookup.
		SingleThreadBlockingExecutor executor = new SingleThreadBlockingExecutor();
		
		try{
			services = getServices();					
			return doAction(services, executor);
		}catch (TimeoutException te){
			 String msg = "Action [" + actionFriendlyName() +"] failed: Timeout has occurred";
	    	 _log.error(msg);
	    	 return new BooleanResult(false, msg);
		}catch (Exception e) {
	    	 String msg = "Action [" + actionFriendlyName() +"] failed: " +  e.getMessage();
	    	 _log.error(msg,e);
	    	 return new BooleanResult(false, msg);
		}finally{
			// Runs after doAction has produced its result, so wrappers are closed only once the
			// result is built.
			closeServices(services);
			if (executor != null) {
				executor.shutdown();
			}
		}		
	}
	
	abstract String actionFriendlyName();
	abstract Result doAction(List<ServiceWrapper> services,SingleThreadBlockingExecutor executor) throws InterruptedException, ExecutionException, TimeoutException;

	private void closeServices(List<ServiceWrapper> services) {
		if (services != null){
			for(ServiceWrapper service: services){
				if (service != null){
					service.close();
				}
			}
		}
	}

	private List<ServiceWrapper> getServices() {		
		String serviceName = getServiceName();
		List<Service> services = WindowsServicesUtils.getServicesByNameOrDisplayName(serviceName);		
		return createServicesWrapperList(services);
	}

	/**
	 * Keeps one wrapper per Service in lookup order; an empty lookup gives an empty list, which
	 * createResult reports as "not found".
	 */
	private List<ServiceWrapper> createServicesWrapperList(List<Service> services) {
		List<ServiceWrapper> res = new ArrayList<ServiceWrapper>(services.size());
		
		for(Service service: services){
			ServiceWrapper serviceData = ServiceWrapper.create(service);
			res.add(serviceData);
		}
		
		return res;
	}
	
	/**
	 * Splits services by comparing the toString of the current state with the requested state,
	 * ignoring case; each line records the binary path, original state and current state, and
	 * lines are joined with <BR>.
	 */
	protected Result createResult(Service.CurrentState requestedState ,List<ServiceWrapper> matchingServices) {
		StringBuilder failed = new StringBuilder();
		StringBuilder succeeded = new StringBuilder();
		int failCount = 0;
		int successCount = 0;
		
		for(ServiceWrapper sd : matchingServices){
			String currState = sd.getCurrentState().toString();
			if (currState.equalsIgnoreCase(requestedState.toString())) {
				succeeded.append("Service [").append(sd.getBinaryPath())
				.append("] was found in state [").append(sd.getOriginalState())
				.append("] and is now in state [").append(currState)
				.append("]<BR>");
				successCount ++;
			} else {
				failed.append("Service [").append(sd.getBinaryPath())
				.append("] was found in state [").append(sd.getOriginalState())
				.append("] and is now in state [").append(currState)
				.append("]<BR>");
				failCount ++;				
			}
		}
		
		StringBuilder msg = new StringBuilder();
		// With no matches, the outcome depends only on failIfNotFound; the state comparison is not
		// used.
		if (matchingServices.isEmpty()){
			String status = failIfNotFound ? "failed" : "finished successfully";
			msg.append("Action [").append(actionFriendlyName()).append("] ")
			   .append(status).append(": Service [")
			   .append(getServiceName()).append("] was not found.");
			if (_log.isDebugEnabled()) {
				_log.debug(msg.toString());
			}
			return new BooleanResult(!failIfNotFound, msg.toString());
		} else if (failCount == 0){
			msg.append("Action [").append(actionFriendlyName()).append("] finished successfully: <BR>");
			msg.append(succeeded);
			if (_log.isDebugEnabled()) {
				_log.debug(msg.toString());
			}
			return new BooleanResult(true, msg.toString());
		} else {			
			msg.append("Action [").append(actionFriendlyName()).append("] failed: <BR>");
			// The successful services are listed only in a mixed outcome; the failed list is
			// always included.
			if (successCount > 0) {
				msg.append("<BR>Services on which the operation was successful:<BR> ");
				msg.append(succeeded);
			}
			msg.append("<BR>Services on which the operation failed:<BR> ");
			msg.append(failed);
			if (_log.isDebugEnabled()) {
				_log.debug(msg.toString());
			}						
			return new BooleanResult(false, msg.toString());
		} 
	}
	
	/**
	 * Callable that blocks in waitState and then returns the requested state, not a freshly read
	 * one, so a result from it means the wait returned.
	 */
	public class WaitForServiceStateTask implements Callable<Service.CurrentState>{
		
		Service.CurrentState state;
		ServiceWrapper service;
		
		public WaitForServiceStateTask(Service.CurrentState state,ServiceWrapper service){
			this.state = state;
			this.service = service;
		}
		
		@Override
		public Service.CurrentState call() throws Exception {
			service.waitState(state);
			return state;
		}
	}
	
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public Long getTimeToWaitForService() {
		return timeToWaitForService;
	}
	public void setTimeToWaitForService(Long timeToWaitForService) {
		this.timeToWaitForService = timeToWaitForService;
	}
}
