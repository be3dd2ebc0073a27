package com.beldevex.platform.shared.executables.actions.process;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Snapshot of one process: name, command, owner and PID, all kept as strings; any of them may be
 * null.
 */
public class MyProcess {
	String processName;
	String command;
	String user;
	String pid;
	
	public MyProcess(){}
	
	public MyProcess(String pName, String cmd, String usr, String pid){
		this.processName = pName;
		this.command = cmd;
		this.user = usr;
		this.pid = pid;
	}
	
	/**
	 * A helper method checking if this process matches the process name passed by the caller.
	 * It compares this process's name ( or full command based on the matchFullCommand parameter ) to the provided user input
	 * @param userInputProcessName The process name ( or command ) to match to this process
	 * @param isWindows Indicates whether this is a Windows process
	 * @param matchFullCommand A flag indicating how to make the comparison. If true, the full command will be used, otherwise - the process name
	 * @param caseSensitive A boolean flag stating whether to make the comparison case sensitive
	 * @param isRegularExpression Specifies if the match is in regular expression mode or not
	 * @return True if there is a match
	 */
	public boolean isProcessMatchingUserInput(String userInputProcessName, boolean isWindows, boolean matchFullCommand, boolean caseSensitive, boolean isRegularExpression){
		// Off Windows the name is never used, so only the command is compared.
		if (!isWindows){
			//on non-Windows systems, always match the full command
			matchFullCommand = true;
		}
		//handle case sensitivity
		String pCMD = getCommand();
	    String pName = getProcessName();
		String userInputName = userInputProcessName;
	    // Case folding uses the default locale on the values; in regex mode the pattern text is
	    // left as is and matched case-insensitively instead.
	    if (!caseSensitive) {
	    	if (pCMD != null){
	    		pCMD = pCMD.toLowerCase();
	    	}
	    	if (pName != null){
	    		pName = pName.toLowerCase();
	    	}
	        if (userInputName != null && !isRegularExpression){
	        	userInputName = userInputName.toLowerCase();
	        }
	    }
	    
	    if (isRegularExpression){
	    	// An invalid pattern throws PatternSyntaxException to the caller.
	    	Pattern p = caseSensitive ? Pattern.compile(userInputName)
	    			: Pattern.compile(userInputName, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	    	Matcher m = null;
	    	if (matchFullCommand){
	    		// Regex mode uses find, so the pattern may match any part of the text, not the
	    		// whole string.
	    		m = pCMD != null ? p.matcher(pCMD) : null;
		    	if (m != null && m.find()){
	    			return true;
	    		}    		
	    	}else{	//match only the process name
	    		m = pName != null ? p.matcher(pName) : null;
	    		if(m != null && m.find()){
	    			return true;
	    		}
	    	}    	
	    }else{	//Not in regular expression mode
	    	if (matchFullCommand){
	    		//compare the command
	    		if (pCMD != null && pCMD.equals(userInputName)){
	    			return true;
	    		}
	    	}else{
	    		//compare only the process name, and add .exe at the end if necessary
	    		if (pName != null && (pName.equals(userInputName) || pName.equals(userInputName + ".exe"))){
	    			return true;
	    		}
	    	}
	    }
	    
	    return false;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	@Override
	public String toString() {
		return "Process Name= :" + processName + "User = " + user +", PID = " +pid+", CMD = " + command;
	}
}
