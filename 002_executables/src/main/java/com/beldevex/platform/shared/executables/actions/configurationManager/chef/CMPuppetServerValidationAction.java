package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;
import com.beldevex.releasecenter.model.cmm.shared.responses.ValidatePuppetNodeResponse;

/**
 * Reports whether a Puppet Enterprise server runs on this machine. The outcome is carried in
 * configReturnResult, not in the returned result.
 */
public class CMPuppetServerValidationAction extends CMChefWorkstationActionBase {
	  
	private static final long serialVersionUID = -4630098553621222032L;

	public Result execute() {
		// Always true: even on Windows or when the server is missing, execution itself succeeds
		// and the validation response holds the error.
		Result result = new BooleanResult(true);
		configReturnResult = new ValidatePuppetNodeResponse();
		
		// check the os type:
		if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
			configReturnResult = ValidatePuppetNodeResponse.getErrorValidationResponse("The Puppet Server cannot be installed on windows OS");
			return result;
		}
		
		// run the command and inspect the return code
		int exitCode = getCommandCallResult("/etc/init.d/pe-puppetserver status");
		if (exitCode == 0) { // the puppetserver is on and running
			configReturnResult = new ValidatePuppetNodeResponse();
			configReturnResult.setSuccess(true);
		} else if (exitCode == 3) { // the puppetserver is off 
			configReturnResult = ValidatePuppetNodeResponse.getErrorValidationResponse("The Puppet Server is not started yet.");
		} else { // puppet server does not exist
			configReturnResult = ValidatePuppetNodeResponse.getErrorValidationResponse("The Puppet Server is not installed.");
		}
		return result;
	}

	
	/**
	 * Runs the command and blocks until it ends. Any exception, such as a missing script or an
	 * interrupt, maps to -1.
	 */
	private int getCommandCallResult(String command) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			process.waitFor();
			return process.exitValue();
		} catch (Exception e) {
			// unexpected error occurred, so puppet server isn't there
			return -1;
		} finally {
			if (null != process) {
				// Releases the process resources on every path, including after an exception.
				process.destroy();
			}
		}
	}
	

}
