package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;

/**
* This action runs a command line in either Linux or Windows operating systems through the system shell <br/>
* 
*/

@Deprecated
@ActionDescriptor(
					name = "Run Command Line (deprecated)",
				  description = "Deprecated - This action executes the specified command line as if it was executed from command line shell. " +
				  			"It is possible to execute the command line in the background and not wait for it to finish its execution, " +
				  			"by setting the Wait For Process To Finish input to False <br/>",
				  category ={"Processes", "Installation"}
 )
public class RunCommandLine extends RunProcessBase{

	@ParameterDescriptor(
						  description = "The command line to run.",
						  nullable = false,
						  out = false,
						  order = 1)
	 private String commandLine;
	
	private static final long serialVersionUID = 8132915042963047837L;


	/* (non-Javadoc)
	 * @see com.beldevex.platform.shared.executables.actions.RunProcessBase#isRedirectErrorStream()
	 */
	@Override
	protected boolean isRedirectErrorStream(){
		// stderr is merged into stdout, so callers see a single combined output stream.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.beldevex.platform.shared.executables.actions.RunProcessBase#actionFriendlyName()
	 */
	@Override
	String actionFriendlyName(){
		return "Run Command Line";
	}
	


	@Override
	protected String[] createCommandsArray() {
		return createCommandsArray(false);
	}

	@Override
	protected String[] createCommandsArray( boolean maskPassword) {
	    // Element 0 is the shell, element 1 its run-command flag and element 2 the whole command
	    // line as a single argument.
	    String[] command = new String[3];
	    // we are not creating the command ourselves and passing it to the executable,
	    // since this may cause problems with commands that use advanced features of the shell
	    // For example dir /s |find "system" (this will fail with insufficient parameters error)
	    if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
		// Goes through the shell so that pipes, redirections and built-ins in the command line
		// still work.
		command[0] = "cmd";
		command[1] = "/c";
	    } else {
		command[0] = "/bin/sh";
		command[1] = "-c";
	    }
	    String commandLineToRet = getCommandLine();
	    // Masking applies only when asked for and a masked value for commandLine exists; otherwise
	    // the real command line is used.
	    if (hasMaskedValue("commandLine") && maskPassword){
			commandLineToRet = (String) getMaskedValue("commandLine");
		}		
	    command[2] = commandLineToRet;
	    return command;
	}

	public String getCommandLine() {
		return commandLine;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}
}
