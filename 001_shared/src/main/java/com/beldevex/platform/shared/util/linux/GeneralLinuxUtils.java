package com.beldevex.platform.shared.util.linux;

import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.struct.LinProcessInfo;
import com.beldevex.platform.shared.util.linux.struct.ProcessResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrappers around Linux commands and /proc; most methods hard-code absolute command paths and are
 * not meant for other platforms.
 */
public class GeneralLinuxUtils {
	protected static transient Logger _log = LoggerFactory.getLogger(GeneralLinuxUtils.class);

	public final static String rpmDefaultCommandPath = "/bin/rpm";
	
	private final static String rpmQueryRPMNameArgs = "-qp";
	private final static String rpmInstallArgs = "-ivh";
	private final static String rpmUnInstallArgs = "-e";
	private final static String rpmListInstalledArgs = "-qa";
	private final static String rpmQueryArgs = "-q";
	/**
	 * Passed after rpmListInstalledArgs as its own argument, so rpm receives "-qa" and "--last" as
	 * two options.
	 */
	private final static String rpmListLastInstalledArgs = "--last";
	private final static String shell = "/bin/sh";
	private final static String chmod = "/bin/chmod";
	private final static String chown = "/bin/chown";

	private final static String procPath = "/proc/";
	
	public final static String LN_COMMAND_PATH = "/bin/ln";
	public final static String READLINK_COMMAND_PATH = "/usr/bin/readlink";
	public final static String TEST_COMMAND_PATH = "/usr/bin/test";

	public static ProcessResponse rpmInstall(String path, String commandPath) throws InterruptedException, IOException{
		return UtilsPack.getOutput(new String[]{commandPath, rpmInstallArgs, path}, true, null);
	}

	public static ProcessResponse rpmUnInstall(String name, String commandPath) throws InterruptedException, IOException{
		return UtilsPack.getOutput(new String[]{commandPath, rpmUnInstallArgs, name}, true, null);
	}
	
	public static ProcessResponse rpmQueryRPMFileName(String path, String commandPath) throws InterruptedException, IOException{
		return UtilsPack.getOutput(new String[]{commandPath, rpmQueryRPMNameArgs, path}, true, null);
	}
	
	public static ProcessResponse rpmList(String commandPath) throws InterruptedException, IOException{
		return UtilsPack.getOutput(new String[]{commandPath, rpmListInstalledArgs}, true, null);
	}
	
	
	public static ProcessResponse rpmQuery(String packageName, String commandPath) throws InterruptedException, IOException{
		return UtilsPack.getOutput(new String[]{commandPath, rpmQueryArgs, packageName}, true, null);
	}

	public static ProcessResponse rpmListLast(String commandPath) throws InterruptedException, IOException{
		return UtilsPack.getOutput(new String[]{commandPath, rpmListInstalledArgs, rpmListLastInstalledArgs}, true, null);
	}
	
	/**
	 * Change permission bits ("chmod i....")
	 * @param params - parameters to chmod commands. all except the /bin/chmod command location itself
	 * @return the process response object
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@Deprecated
	public static ProcessResponse chmod(String[] params) throws InterruptedException, IOException{
		// Builds a command array with the fixed chmod path first; e.g. {"755","f"} becomes
		// {"/bin/chmod","755","f"}.
		String[] command = new String[params.length+1];
		System.arraycopy(params, 0, command, 1, params.length);
		command[0] = chmod;
		return UtilsPack.getOutput(command, true, null);
	}
	
	/**
	 * Change owner of file\directory ("chown -R ....")
	 * @param params - parameters to chown commands. all except the /bin/chown command location itself
	 * @return the process response object
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@Deprecated
	public static ProcessResponse chown(String... params) throws InterruptedException, IOException{
		String[] command = new String[params.length+1];
		System.arraycopy(params, 0, command, 1, params.length);
		command[0] = chown;
		return UtilsPack.getOutput(command, true, null);
	}
	
	/**
	 * Kill a process with a specified process ID.
	 * @param pid
	 * @return
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public static boolean kill(int pid) throws InterruptedException, IOException {
		// Pid 0 is rejected up front because it is never a killable user process.
		if (pid==0) return false;
		StringBuilder sb = new StringBuilder();
		boolean exitVal=false;
		File procdir = new File(procPath);
		if (procdir.isDirectory() && procdir.canRead()) {
			File[] dirs = procdir.listFiles();
			for (File dir:dirs) {
				String dirname=dir.getName();
				// Only numeric /proc entries are process directories; the "self" check is
				// redundant with the digit pattern but harmless.
				if (dir.isDirectory() && !dirname.equals("self") && dirname.matches("[0-9]*")) {
					sb.append(procPath).append(dirname).append("/status");
					LinProcessInfo pi =parseProcStat(UtilsPack.getFileContent(sb.toString()));
					if (pid==pi.getPid()){
						ProcessResponse pr = UtilsPack.getOutput(new String[]{"/bin/kill", "-9" , pi.getStringPid()}, true, null);
						// A failing kill returns false at once, even when another matching process
						// was already killed.
						if (pr.getExitValue()> 0) return false;
						exitVal=true;
					}
				}
				// The builder is reused for each path, so it must be cleared every iteration or
				// paths would concatenate.
				sb.delete(0, sb.length());
			}
		}
		
		return exitVal;
	}

	/**
	 * Reads the Name and Pid lines of a /proc/<pid>/status file; fields missing from the input
	 * stay empty strings.
	 */
	public static LinProcessInfo parseProcStat(String inputstrings) {
		String name="", pid="";
		String patternStr = "^(.*)$";
		Pattern pattern = Pattern.compile(patternStr, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(inputstrings);
	
		while (matcher.find()) {
			String lineWithoutTerminator = matcher.group(1);
			if (lineWithoutTerminator.startsWith("Name:"))
				name=lineWithoutTerminator.substring(lineWithoutTerminator.indexOf("Name:") + 5,lineWithoutTerminator.length()).trim();
			if (lineWithoutTerminator.startsWith("Pid:"))
				pid=lineWithoutTerminator.substring(lineWithoutTerminator.indexOf("Pid:") + 4,lineWithoutTerminator.length()).trim();
		}
		return new LinProcessInfo(name, pid);
	}

	/**
	 * Kill the processes with the specified image name.
	 * @param image
	 * @return
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public static boolean kill(String image) throws InterruptedException, IOException {
		boolean flag=false;

		if (image ==null) return false;
		
		// Uses pkill when present, otherwise scans /proc and kills every process whose name
		// matches exactly.
		if ((new File("/usr/bin/pkill")).exists()){
			ProcessResponse pr = UtilsPack.getOutput(new String[]{"pkill", "-9",image}, true, null);
			if (pr.getExitValue()!= 0){
				return false;
			}
				
			// Success also requires no error output object; a zero exit with an error object
			// leaves the result false.
			if (pr.getError() == null) flag = true; 
		}else{
			StringBuilder sb = new StringBuilder();
			File procdir = new File(procPath);
			if (procdir.isDirectory() && procdir.canRead()) {
				File[] dirs = procdir.listFiles();
				for (File dir:dirs) {
					String dirname=dir.getName();
					if (dir.isDirectory() && !dirname.equals("self") && dirname.matches("[0-9]*")) {
						sb.append(procPath).append(dirname).append("/status");
						LinProcessInfo pi =parseProcStat(UtilsPack.getFileContent(sb.toString()));
						if(image.equals(pi.getName())){
							ProcessResponse pr = UtilsPack.getOutput(new String[]{"/bin/kill", "-9" , pi.getStringPid()}, true, null);
							if (pr.getExitValue()!= 0){
								return false;
							}
							if (pr.getError() == null) flag = true; 
						}
					}
					sb.delete(0, sb.length());
				}
			}
		}
		return flag;
	}
	
	public static boolean checkIfProcessIsRunning(String imagefile) throws IOException, InterruptedException{
		boolean flag =false;
		// pgrep exits non-zero when nothing matches, which is read as not running.
		if ((new File("/usr/bin/pgrep")).exists()){
			ProcessResponse pr = UtilsPack.getOutput(new String[]{"pgrep",imagefile}, true, null);
			if (pr.getExitValue()!= 0){
				return false;
			}
			flag = true;
		}else{
			StringBuilder sb = new StringBuilder();
			File procdir = new File(procPath);
			if (procdir.isDirectory() && procdir.canRead()) {
				File[] dirs = procdir.listFiles();
				for (File dir:dirs) {
					String dirname=dir.getName();
					if (dir.isDirectory() && !dirname.equals("self") && dirname.matches("[0-9]*")) {
						sb.append(procPath).append(dirname).append("/status");
						
						LinProcessInfo pi =parseProcStat(UtilsPack.getFileContent(sb.toString()));
						
						// The /proc fallback matches by name suffix, unlike the exact match used
						// by kill.
						if (pi.getName().endsWith(imagefile))flag=true;
					}
					sb.delete(0, sb.length());
				}
			}
		}
		return flag;
	}
	
	private static void logProcessResponse(ProcessResponse pr){
		if (pr != null && _log.isDebugEnabled()){
			_log.debug("Executed: "
					+ pr.getCmd()
					+ ". Exit value: "
					+ pr.getExitValue()
					+ ". Output stream is: "
					+ (pr.getOutput() != null && !pr.getOutput().isEmpty() ? pr
							.getOutput() : "(empty)")
					+ ". Error stream is: "
					+ (pr.getError() != null && !pr.getError().isEmpty() ? pr
							.getError() : "(empty)"));
		}
	}
	
	/**
	 * Run the 'ln' command (only works on linux)
	 * 
	 * @param linkPath  Path to create with the new symbolic link
	 * @param targetPath Actual path that will be targeted in the above link
	 * @return Instance of process response class with the output for running
	 *         the command. The caller can check the output there.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static ProcessResponse createSymbolicLink(String linkPath,
			String targetPath) throws IOException, InterruptedException {

		// Running the command and returning the result
		ProcessResponse pr = UtilsPack.getOutput(new String[] { LN_COMMAND_PATH,
				"-s", targetPath, linkPath }, true, null);

		logProcessResponse(pr);
		return pr;
	}
	
	/**
	 * This function runs "/usr/bin/test -h PATH" command and returns true only
	 * if the command executed successfully and the given path is a symbolic link
	 * 
	 * NOTE: Linux only!
	 * 
	 * @param linkPath Path to of file to examine for it being symbolic link or not 
	 * @return true if the path is recognized as a symbolic link, false in any other case 
	 */
	public static boolean testIsPathSymbolicLink(String linkPath){
		ProcessResponse pr = null;
		// Checking that we have the command available
		if ((new File(TEST_COMMAND_PATH)).exists()) {
			try{
				pr = UtilsPack.getOutput(new String[] { TEST_COMMAND_PATH,
						"-h", linkPath }, true, null);
				logProcessResponse(pr);
				if (pr != null
						&& pr.getExitValue() == 0){
					return true;
				}
				_log.debug("Could not get process response object when trying to run "+TEST_COMMAND_PATH);
				return false;
			}catch(Exception e){
				_log.error("Got exception while trying to exec "+TEST_COMMAND_PATH+" : " + e.getMessage(), e);
				return false;
			}
		}
		// Otherwise - something missing, we can't run a test
		return false;
	}
	
	/**
	 * This function runs "/usr/bin/readlink PATH" command and returns true only
	 * if the command executed successfully and the given path is a symbolic link
	 * that links towards the given target
	 * 
	 * NOTE: Linux only!
	 * 
	 * @param linkPath Path of file to examine for it being symbolic link or not 
	 * @param target Path of target to expect to be linked with above symbolic link
	 * @return true if the path is recognized as a symbolic link with the given
	 *  		target, false in any other case 
	 */
	public static boolean testIsPathSymbolicLink(String linkPath, String target){
		
		// First trying with readlink 
		ProcessResponse pr = null;
		// Checking that we have the command available
		if ((new File(READLINK_COMMAND_PATH)).exists()) {
			try{
				pr = UtilsPack.getOutput(new String[] { READLINK_COMMAND_PATH,
						linkPath }, true, null);
				if (pr == null){
					_log.debug("Could not get process response object when trying to run "+READLINK_COMMAND_PATH);
					return false;
				}
				logProcessResponse(pr);
				
				// Only an exit value of -1 is treated as failure here; other non-zero exits fall
				// through to the output comparison.
				if (pr.getExitValue() == -1){
					return false;
				}
				// Strip the trailing newline from the command output
				String outp = pr.getOutput();
				if (outp != null && outp.endsWith("\n")){
					// Removes a single trailing newline so the readlink output can be compared
					// with the target path directly.
					outp = outp.substring(0, outp.length()-1);
				}
					
				return outp.equals(target);
			}catch(Exception e){
				_log.error("Got exception while trying to exec "+READLINK_COMMAND_PATH+" : " + e.getMessage(), e);
				return false;
			}
		}
		
		// Trying with test if readlink not found
		if ((new File(TEST_COMMAND_PATH)).exists()) {
			try{
				// Succeeds only if the path is a symlink and resolves to the same file as target.
				pr = UtilsPack.getOutput(new String[] { TEST_COMMAND_PATH,
						"-h" , linkPath, "-a", linkPath, "-ef", target }, true, null);
				if (pr == null){
					_log.debug("Could not get process response object when trying to run "+TEST_COMMAND_PATH);
					return false;
				}
				logProcessResponse(pr);
				if (pr.getExitValue() != 0){
					return false;
				}
				return true;
				
			}catch(Exception e){
				_log.error("Got exception while trying to exec "+TEST_COMMAND_PATH+" : " + e.getMessage(), e);
				return false;
			}
		}
		
		// Otherwise - something missing, we can't run a test
		return false;
	}

	/**
	 * @return System shell command path
	 */
	public static String getShell() {
		return shell;
	}

	/**
	 * Runs only the command string; args and env are not used.
	 */
	public static int runProc(String command, String[] args, String[] env,
			String stdErr, String stdout) throws IOException, InterruptedException {
			Process proc = null;

			int exitvalue = 0;
			proc = Runtime.getRuntime().exec(command);

			// The streams are read before waiting, so a process filling its stdout pipe buffer is
			// not left blocked; each line keeps its line break in the saved outputs.
			String currentLine = null;
			StringBuilder sb = new StringBuilder();
			BufferedReader out = new BufferedReader(new InputStreamReader(
					proc.getInputStream()));
			while ((currentLine = out.readLine()) != null)
				sb.append(currentLine).append('\n');

			UtilsPack.setContents(new File(stdout), sb.toString());
			sb.delete(0, sb.length());

			BufferedReader err = new BufferedReader(new InputStreamReader(
					proc.getErrorStream()));
			while ((currentLine = err.readLine()) != null)
				sb.append(currentLine).append('\n');
			exitvalue = proc.waitFor();
			
			UtilsPack.setContents(new File(stdErr), sb.toString());

			return exitvalue;
	}

	/**
	 * Use whoami command to get current user 
	 * @return current user
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public static String whoami() throws InterruptedException, IOException {
		ProcessResponse pr = UtilsPack.getOutput(new String[]{"whoami"}, true, null);

		// The returned name may still contain the trailing newline from whoami.
		return pr.getOutput(); 
	}


}
