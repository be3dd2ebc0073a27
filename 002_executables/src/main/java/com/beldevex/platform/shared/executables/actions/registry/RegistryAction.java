package com.beldevex.platform.shared.executables.actions.registry;

import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.process.CurrentProcess;
import com.jniwrapper.win32.security.AccessToken;
import com.jniwrapper.win32.system.AdvApi32;
import com.jniwrapper.win32.system.Kernel32;

import java.io.File;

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
	 * The root hives the registry steps use, with their predefined key handles (sign-extended, as winreg.h
	 * defines them) and save formats: REG_NO_COMPRESSION takes only the root of a hive file, here
	 * HKEY_CURRENT_USER. RegSaveKeyExW does not take HKEY_CLASSES_ROOT, a view of
	 * HKEY_LOCAL_MACHINE\SOFTWARE\Classes and HKEY_CURRENT_USER\Software\Classes, saved with those two.
	 */
	private final static String[] HIVES = {"HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS", "HKEY_CURRENT_CONFIG"};
	private final static int[] HIVE_KEYS = {0x80000001, 0x80000002, 0x80000003, 0x80000005};
	private final static long[] SAVE_FORMATS = {REG_NO_COMPRESSION, REG_LATEST_FORMAT, REG_LATEST_FORMAT, REG_LATEST_FORMAT};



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
	 *            The full path of the directory where the registry will be exported to, one file per root hive
	 *            named after it
	 * @throws Throwable if a privilege cannot be enabled or a hive cannot be saved
	 */
	protected void exportRegistry(String dirName) throws Throwable{
		enablePrivileges("SeBackupPrivilege");
		for (int i = 0; i < HIVES.length; i++) {
			callRegistry("RegSaveKeyExW", HIVES[i], new Handle(HIVE_KEYS[i]),
					new WideString(new File(dirName, HIVES[i]).getPath()), new Pointer(null, true), new UInt32(SAVE_FORMATS[i]));
		}
	}
	
	
	/**
	 * Import all of the Windows registry from files located in a particular directory
	 * 
	 * @param dirName
	 *            The full path of the directory where the registry will be imported from; each root hive
	 *            with a file of its name there is restored
	 * @throws Throwable if a privilege cannot be enabled or a hive cannot be restored
	 */
	protected void importRegistry(String dirName) throws Throwable{
		enablePrivileges("SeBackupPrivilege", "SeRestorePrivilege");
		for (int i = 0; i < HIVES.length; i++) {
			File file = new File(dirName, HIVES[i]);
			if (file.isFile()) {
				callRegistry("RegRestoreKeyW", HIVES[i], new Handle(HIVE_KEYS[i]), new WideString(file.getPath()),
						new UInt32(REG_FORCE_RESTORE));
			}
		}
	}

	/** Saving needs SeBackupPrivilege, restoring it and SeRestorePrivilege, enabled on the process token. */
	private static void enablePrivileges(String... names) throws Throwable {
		AccessToken token = new AccessToken();
		// 40 = TOKEN_ADJUST_PRIVILEGES | TOKEN_QUERY
		if (!AccessToken.openProcessToken(new CurrentProcess(), 40, token)) {
			throw new Throwable("Getting the process token failed");
		}
		try {
			for (String name : names) {
				if (!token.enablePrivelege(name)) {
					throw new Throwable("The agent cannot enable " + name);
				}
			}
		} finally {
			Handle.closeHandle(token);
		}
	}

	/** Calls an advapi32 registry function; a non-zero result throws with the system's text for it. */
	private static void callRegistry(String function, String hive, Parameter... args) throws Throwable {
		Int res = new Int(-1);
		AdvApi32.get(function).invoke(res, args);
		if (res.getValue() != 0) {
			WideString text = new WideString();
			Kernel32.getInstance().getFunction("FormatMessageW").invoke(new UInt32(), new UInt32(FORMAT_MESSAGE_FROM_SYSTEM),
					new Pointer(null, true), new UInt32(res.getValue()), new UInt32(0), new Pointer.OutOnly(text),
					new UInt32(256), new Pointer(null, true));
			throw new Throwable(function + " failed on " + hive + ": " + text.getValue().trim());
		}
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
