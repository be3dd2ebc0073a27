package com.beldevex.platform.shared.util;

/**
 * Holds the result of a command run: its exit code and the combined output text.
 */
public class RunCmdResponse {

	long exitCode;
	String runCommandOutput;
	
	public RunCmdResponse(){
		
	}
	
	/**
	 * The error-output argument is accepted but not stored.
	 */
	public RunCmdResponse(long exitCode, String runCommandOutput, String runCommandErr){
		this.exitCode = exitCode;
		this.runCommandOutput = runCommandOutput;
	}
	
	
	/**
	 * @return the exitCode
	 */
	public long getExitCode() {
		return exitCode;
	}
	/**
	 * @param exitCode the exitCode to set
	 */
	public void setExitCode(long exitCode) {
		this.exitCode = exitCode;
	}
	/**
	 * @return the runCommandOutput
	 */
	public String getRunCommandOutput() {
		return runCommandOutput;
	}
	/**
	 * @param runCommandOutput the runCommandOutput to set
	 */
	public void setRunCommandOutput(String runCommandOutput) {
		this.runCommandOutput = runCommandOutput;
	}

	
}
