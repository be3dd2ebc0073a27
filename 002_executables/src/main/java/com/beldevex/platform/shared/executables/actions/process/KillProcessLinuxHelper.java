/*
 * Linux implementation of the process killer, driven by the ps and kill programs and the /proc
 * directory. getSystemProcesses runs "ps -ef" and parses its text into MyProcess entries, and
 * killProcesses sends kill -9 to each PID and then polls /proc to sort them into killed and not
 * killed. Both program paths are looked up at call time under /bin and /usr/bin, and a missing
 * program aborts with an exception before anything runs.
 */
package com.beldevex.platform.shared.executables.actions.process;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.util.RunCmdResponse;
import com.beldevex.platform.shared.util.RunCommandUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class KillProcessLinuxHelper extends AbstractKillProcessHelper{

	public KillProcessLinuxHelper(long timeoutDuration) {
		super(timeoutDuration);
	}

	public KillProcessLinuxHelper(String processName, boolean matchFullCommand,
			String userName, boolean caseSensitive,
			boolean failIfNoMatchesAreFound, boolean regularExpression,
			long timeoutDuration) {
		super(processName, matchFullCommand, userName, caseSensitive,
				failIfNoMatchesAreFound, regularExpression, timeoutDuration);
	}

	
	@Override
	public List<MyProcess> getSystemProcesses() throws Exception{
		String pathOfPS = checkExistenceOfPSCommands();
		if (pathOfPS == null) {
			throw new Exception("Error occurred. Unable to detect the path of \"ps\" command. <BR>Its path should be \"/bin/ps\" or \"/usr/bin/ps\"");
		}

		String command = pathOfPS + " -ef";

		
		// getTimeout is already in milliseconds at this point.
		RunCmdResponse response = RunCommandUtils.runApacheCommandLineFromFileOnLinux(command, getTimeout());
		
		return parseProcessesStringToMyProcessesList(response.getRunCommandOutput());
	}
	@Override
	protected Result killProcessByID(MyProcess processToKill) throws Exception{
		List<MyProcess> toKill = new ArrayList<MyProcess>();
		toKill.add(processToKill);
		// foundMatches is set explicitly because the timeout-only constructor leaves it false;
		// killProcesses fills succeededP before createResultForKillByID reads it.
		if(isProcessRunning(processToKill)){
			setFoundMatches(true);
			killProcesses(toKill);
		}
		else {
			setFoundMatches(false);
		}

		return createResultForKillByID();
	}

	private List<MyProcess> parseProcessesStringToMyProcessesList(String str) throws Exception{
		List<MyProcess> allProcessesArr = new LinkedList<MyProcess>();
		String[] streamInArray = str.split("\\n");
		String firstLine = streamInArray[0];
		String trimmedFirstLine = firstLine.trim();

		// Column positions come from the header line: the PID header's start bounds the user
		// field, the next header's start bounds the PID field, and the last header's start is
		// where the command begins.
		String[] headersArr = trimmedFirstLine.split("\\s+");
		int commandStartIndex = firstLine.indexOf(headersArr[headersArr.length-1]);
		int userStartIndex = 0;
		int userEndIndex = firstLine.indexOf(headersArr[0]) + headersArr[0].length();
		int firstPID= firstLine.indexOf(headersArr[1]);
		int StartOfNextInHeader = firstLine.indexOf(headersArr[2]);
		int pidEndIndex= firstLine.indexOf(headersArr[1]) + headersArr[1].length();
		if(commandStartIndex == -1 || StartOfNextInHeader == -1 || firstPID == -1 || userEndIndex == -1) {
			_log.debug ("Error occurred. The output format of \"ps -ef\" command was not as expected");
		}

		String user = null;
		String cmd = null;
		String pID = null;

		for(int i= 1; i< streamInArray.length; i++){
			String line = streamInArray[i];

			// Example: with header "UID   PID  PPID" and line "root    1     0", tmp1 is "root  ",
			// so the user is "root", and tmp2's last space gives the PID "1".
			String tmp1 = line.substring(userStartIndex, firstPID);
			userEndIndex = tmp1.lastIndexOf(" ");
			user = line.substring(userStartIndex, userEndIndex).trim();
			
			String tmp2 = line.substring(userEndIndex, StartOfNextInHeader);
			pidEndIndex = tmp2.lastIndexOf(" ")+userEndIndex;

			pID = line.substring(userEndIndex, pidEndIndex).trim();
			cmd = line.substring(commandStartIndex).trim();	

			// Example: "/usr/sbin/sshd -D" yields "sshd", and "[kthreadd]" yields "kthreadd".
			String[] cmdWithParams = cmd.split("\\s+");
			
			String cmdName; 
			if(cmdWithParams[0].contains("/")){
				cmdName = cmdWithParams[0].trim().substring(cmdWithParams[0].lastIndexOf("/")+1);
			}
			else {
				cmdName = cmdWithParams[0];
			}
			// remove the square brackets ps puts around some command names
			cmdName = cmdName.replace("[", "");
			cmdName = cmdName.replace("]", "");

			_log.trace(user+" , "+ pID+" , "+cmdName);
			// Only command name, user and PID are filled; the first argument is null.
			allProcessesArr.add(new MyProcess(null, cmdName, user, pID));

		}

		return allProcessesArr;
	}

	@Override
	protected Result killProcessesAndReturnResult(List<MyProcess> processesToKill)
	throws Exception {
		// Killing comes first because the result is built from the succeededP and failedP it
		// stores; an empty list kills nothing, so the result then rests on foundMatches.
		killProcesses(processesToKill);
		return createResultForKillProcessByNameAndUser();
	}

	@Override
	protected void killProcesses(List<MyProcess> processesToKill)
	throws Exception {
		StringBuilder succeededP = new StringBuilder("");
		StringBuilder failedP = new StringBuilder("");
		
		String pathOfKill = checkExistenceOfKillCommands();
		if(pathOfKill == null) {
			throw new Exception("Error occurred. Unable to detect the path of \"kill\" command. <BR>Its path should ber \"/bin/kill\" or \"/usr/bin/kill\"");
		}

		for (MyProcess p : processesToKill) {

			// Signal 9 cannot be caught by the process, so the wait below only covers the time the
			// system takes to remove it.
			String command = pathOfKill+" -9 "+p.getPid();
			RunCommandUtils.runApacheCommandLineFromFileOnLinux(command, getTimeout());

			// verify that the process is gone
			_log.debug("Verifying process ["+p.getPid()+"] is dead");
			// A kill counts as done only when /proc no longer lists the PID within the timeout.
			for (long waited = 0; isProcessRunning(p) && waited < getTimeout(); waited += 100) {
				// Example: a 60000 ms timeout allows up to 600 checks, and a timeout of 0 skips
				// the wait.
				Thread.sleep(100);
			}
			// Checked again because the loop also ends when the timeout runs out.
			if (!isProcessRunning(p)) {
				_log.debug("Process ["+p.getPid()+"] was killed");
				succeededP.append(p.getPid()).append(" : ").append(p.getCommand()).append("<BR>");
			}

			else {	
				_log.debug("Process ["+p.getPid()+"] was not killed");
				failedP.append(p.getPid()).append(" : ").append(p.getCommand()).append("<BR>");
			}
		}
		// Replaces any lists from an earlier call rather than adding to them.
		setFailedP(failedP.toString());
		setSucceededP(succeededP.toString());
		
	}
	private String checkExistenceOfPSCommands() {
		return checkExistenceOfCommand("/bin/ps", "/usr/bin/ps");		
	}

	private String checkExistenceOfKillCommands() {
		return checkExistenceOfCommand("/bin/kill", "/usr/bin/kill");		
	}

	protected boolean isProcessRunning(MyProcess p){
		// A PID counts as running while its /proc directory exists.
		File f = new File("/proc/"+p.getPid());
		if(f.exists()) return true;
		return false;
	}
	private String checkExistenceOfCommand(String... paths){
		String returnPath = null;
		StringBuilder pathsInArr = new StringBuilder("");
		
		// Paths are tried in the given order and the first existing one is returned; null means
		// none exist.
		for(String path : paths){
			pathsInArr.append(path);
			File file = new File(path);
			if(file.exists()){
				returnPath = path;
				break;
			}
		}
		if (returnPath == null) {
			_log.error("Required command paths were not found [" + pathsInArr +"]");
		} 
		return returnPath;
	}


	@Override
	protected boolean isWindows() {
		return false;
	}

}
