package com.beldevex.platform.shared.executables.actions.registry;

import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

/**
 * Base class for registry actions: validates inputs, runs the action, and turns any failure into a
 * false BooleanResult instead of an exception.
 */
public abstract class RegistryAction extends Action {
	
	static final long serialVersionUID = 1L;
	private String errorDescription;
	
	/**
	 * Flag values passed to native registry save, restore and message calls.
	 */
	protected final static long REG_STANDARD_FORMAT = 1;
	protected final static long REG_LATEST_FORMAT = 2;
	protected final static long REG_NO_COMPRESSION = 4;
	protected final static long REG_FORCE_RESTORE = 8;
	protected final static long FORMAT_MESSAGE_FROM_SYSTEM = 0x1000;



    /**
     * This method is used for validation of this class's internal members.
     *
     * @return true if all the existing internal members are valid
     */
	protected abstract boolean isValid();

	/**
	 * The actual helper method that executes the direct sub class's logic
	 * @throws Throwable if the execution fails
	 */
	protected abstract void executeImpl() throws Throwable;

	/**
	 * Template method to take care of common tasks
	 */
	public Result execute(){
		_log.info("Execution of action " + actionFriendlyName() + " started");
		// Cleared on each run so an error from an earlier run cannot mark this one as failed.
		errorDescription = null;
		if(isValid()){
       		try{
       			executeImpl();
       			_log.info("Execution of action " + actionFriendlyName() + " completed succesfully");
       		}catch(Throwable tr){
       			setErrorDescription(tr);
       			_log.error("Execution of action " + actionFriendlyName() + " failed: " + getErrorDescription());
			}
		}else{
			// isValid is expected to set the error description when it returns false; if it does
			// not, createResult reports success.
			_log.error("Validation of action " + actionFriendlyName() + " failed: " + getErrorDescription());
		}
		return createResult();
	}
	
	/**
	 * Export all of the Windows registry to an external directory of files
	 * 
	 * @param dirName
	 *            The full path of the directory where the registry will be exported to
	 * @throws Throwable always, since it is not implemented
	 */
	protected void exportRegistry(String dirName) throws Throwable{
		throw new Throwable("Not implemented");
	}
	
	
	/**
	 * Import all of the Windows registry from files located in a particular directory
	 * 
	 * @param dirName
	 *            The full path of the directory where the registry will be imported from
	 * @throws Throwable always, since it is not implemented
	 */
	protected void importRegistry(String dirName) throws Throwable{
		throw new Throwable("Not implemented");
	}
	

	/**
	 * @return The class's friendly name to be used as part of diagnostic messages
	 */
	protected abstract String actionFriendlyName();

	protected void setErrorDescription(Throwable tr) {
	    // Adds the cause only when its message differs, so the text is not repeated. A null
	    // top-level message throws a NullPointerException here.
	    if( (tr.getCause() != null) && (!tr.getMessage().equals(tr.getCause().getMessage()) ) ){
			setErrorDescription(tr.getMessage() + ", Cause: "+ tr.getCause().getMessage());
		}else{
			setErrorDescription(tr.getMessage());
		}
	}

	protected void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
	
	/**
	 * @return the errorDescription
	 */
	protected String getErrorDescription() {
		return errorDescription;
	}
	
	private Result createResult(){
		// Success is decided only by whether an error description was set.
		if(errorDescription == null){
			return new BooleanResult(true,
	                actionFriendlyName() + " action finished successfully.");
		}else{
			return new BooleanResult(false, actionFriendlyName()
					+ " action failed: " + errorDescription);
		}
	} 
}
