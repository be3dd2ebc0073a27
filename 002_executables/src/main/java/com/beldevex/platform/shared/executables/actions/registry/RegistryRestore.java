/*
 * Restores root hives from a directory of hive files by checking the directory and then handing it
 * to RegistryAction.importRegistry. RegistryAction.execute calls isValid first and runs
 * executeImpl only if it returns true.
 */
package com.beldevex.platform.shared.executables.actions.registry;

import com.beldevex.platform.shared.api.ParameterDescriptor;

import java.io.File;

/**
 * Restores the registry from a directory of root hive files that 'Save Registry' wrote.
 */
public class RegistryRestore extends RegistryAction{
	
	static final long serialVersionUID = 1L;

	@ParameterDescriptor(description = "The full path of the directory containing the files to restore the registry with", nullable = false, out = false)
	private String directoryName = null;
	
	/* (non-Javadoc)
	 * @see com.beldevex.platform.shared.executables.actions.registry.RegistryAction#actionFriendlyName()
	 */
	@Override
	protected String actionFriendlyName() {
		return "'Restore Registry'";
	}

	/* (non-Javadoc)
	 * @see com.beldevex.platform.shared.executables.actions.registry.RegistryAction#isValid()
	 */
	@Override
	protected boolean isValid() {
		// An empty string fails here too; because the setter trims, a name of only spaces also
		// counts as empty.
		if(getDirectoryName() == null || getDirectoryName().equals("")){
			setErrorDescription("Bad input. Directory name is null.");
			return false;
		}
		// The checks run from least to most specific, so each failure message names the first
		// problem found.
		File dir = new File(getDirectoryName());
		if(!dir.exists()){
			setErrorDescription("Bad input. Path '"+getDirectoryName()+"' does not exist");
			return false;
		}
		if(!dir.isDirectory()){
			setErrorDescription("Bad input. Path '"+getDirectoryName()+"' is not a directory");
			return false;
		}
		// Read access is needed because importRegistry reads one file per root hive from this
		// directory.
		if(!dir.canRead()){
			setErrorDescription("Bad input. Directory '"+getDirectoryName()+"' is read protected");
			return false;
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.beldevex.platform.shared.executables.actions.registry.RegistryAction#executeImpl()
	 */
	@Override
	protected void executeImpl() throws Throwable {
		// Only hives whose file exists in the directory are restored, and the first failing hive
		// throws, which execute turns into a failed result.
		importRegistry(getDirectoryName());
		_log.info("Action " + actionFriendlyName() + " restored the registry from directory '" + getDirectoryName() + "'");
	}

	public void setDirectoryName(String directoryName) {
		// Trimming keeps stray spaces in the input out of the path checks and the hive file paths.
		this.directoryName = directoryName.trim();
	}

	public String getDirectoryName() {
		return directoryName;
	}

}
