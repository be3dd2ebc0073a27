/*
 * Lists Windows processes and terminates chosen ones for the shared kill logic in
 * AbstractKillProcessHelper. getSystemProcesses takes a process snapshot to get names and PIDs. It
 * reads each process token's owner account only when a user-name filter is set, and it fills in
 * full commands by parsing WMIC output only when full-command matching is on. killProcesses opens
 * each target for termination, terminates it, then polls about once a second until the process can
 * no longer be opened or the polls run out, recording every target in a succeeded or failed HTML
 * list.
 */
package com.beldevex.platform.shared.executables.actions.process;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt8;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.process.CurrentProcess;
import com.jniwrapper.win32.process.ProcessSecurityOptions;
import com.jniwrapper.win32.process.monitoring.ProcessEntry;
import com.jniwrapper.win32.process.monitoring.Snapshot;
import com.jniwrapper.win32.security.Sid;
import com.jniwrapper.win32.security.SidAndAttributes;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.util.RunCmdResponse;
import com.beldevex.platform.shared.util.RunCommandUtils;
import com.beldevex.platform.shared.util.windows.AccessToken;

import java.util.ArrayList;
import java.util.List;

public class KillProcessWindowsHelper extends AbstractKillProcessHelper {
    public KillProcessWindowsHelper(String processName, boolean matchFullCommand, String userName,
            boolean caseSensitive, boolean failIfNoMatchesAreFound, boolean treatUserInputArgsAsRegularExpression, long timeout) {
        super(processName, matchFullCommand, userName, caseSensitive, failIfNoMatchesAreFound, treatUserInputArgsAsRegularExpression, timeout);
    }

    public KillProcessWindowsHelper(long timeout) {
		super(timeout);
	}

	@Override
    protected boolean isWindows() {
        return true;
    }

    @Override
	public List<MyProcess> getSystemProcesses() throws Exception {
    	// TOKEN_ALL_ACCESS works out to 0x000F0000 | 0x01FF = 0x000F01FF, the rights used to open
    	// this process's own token so privileges can be enabled on it.
    	final int STANDARD_RIGHTS_REQUIRED = 0x000F0000;
    	final int TOKEN_ALL_ACCESS  = STANDARD_RIGHTS_REQUIRED | 0x01FF;
    	final long STATUS_BUFFER_TOO_SMALL  = 0xC0000023L;
    	List<MyProcess> allProcesses = new ArrayList<MyProcess>();
        AccessToken currentToken = new AccessToken();
        Snapshot snp = null;
        try{
	        // The own token is opened and its privileges are raised before any other process is
	        // opened below; SeDebugPrivilege, when granted, lets OpenProcess reach processes of
	        // other accounts.
	        boolean bRes = com.jniwrapper.win32.security.AccessToken.openProcessToken(new CurrentProcess(),
	        		TOKEN_ALL_ACCESS, currentToken);
	        if (!bRes) {
	        	throw new Exception("Can not acquire a token for the current process");
	        }
	        setProcessPrivileges(currentToken);
	        
	        Snapshot.Options so = new Snapshot.Options();
	        so.setSnapProcess(true);
	        snp = new Snapshot(so);
	
	        List processEntries = snp.getProcesses();
	        
	        //first, get all process names and PIDs
	        for (int i = 0; i < processEntries.size(); i++) {
	            ProcessEntry entry = (ProcessEntry) processEntries.get(i);
	            String exeName = entry.getExeFile();
	            if (exeName != null) { //this should never happen, fail safe...
	            	// PIDs are kept as decimal strings; user and command start null and are filled
	            	// by the later passes.
	            	allProcesses.add(new MyProcess(exeName, null, null, new Long(entry.getProcessID()).toString()));
	            }
	        }
	        //we don't need that snapshot anymore
	        snp.close();
	        // Clearing the reference keeps the finally block from closing the snapshot a second
	        // time.
	        snp = null;
	
	        //now, get user from PID
	        if ((getUserName() != null && !getUserName().equals(""))) {
		        // Owner lookup opens every process and its token, so it only runs for a non-empty
		        // user-name filter; otherwise every user stays null.
		        for (MyProcess p: allProcesses) {
		        	long pid = new Long(p.getPid());
		        	ProcessSecurityOptions pso = new ProcessSecurityOptions();
		            pso.setQueryInformation(true);
		            // Only query rights are requested; a process that cannot be opened yields a
		            // null handle, which makes openProcessToken fail and leaves its user null.
		            com.jniwrapper.win32.process.Process pi = com.jniwrapper.win32.process.Process.openProcess(pso, false, pid);
		        	AccessToken piToken = new AccessToken();
		        	try {
		        	// 8 = TOKEN_QUERY
		        	bRes = com.jniwrapper.win32.security.AccessToken.openProcessToken(pi, 8, piToken);
		        	if (!bRes) {
		        		p.setUser(null);
		        		_log.warn("ERROR - Failed to open token of process " + p.getPid());
		        		continue; 
		        	}
		        	// GetTokenInformation is called twice: the first call, with a null buffer of
		        	// size 0, only fills retLength, and the second call gets a MyTokenUser of
		        	// exactly that many bytes.
		        	UInt32 retLength = new UInt32(0);
		        	// first call only queries the required buffer size
		        	bRes = com.jniwrapper.win32.security.AccessToken.getTokenInformation(piToken, com.jniwrapper.win32.security.AccessToken.TokenInformationClass.TOKEN_USER, new Pointer(null, false), new UInt32(0), new Pointer(retLength));		        	
		        	// A zero size throws and ends the whole listing, not just this process's
		        	// lookup.
		        	if (retLength.getValue() <= 0) {
		        		throw new Exception("Failed to get token information for process " + pid);
		        	}
		        	Pointer pUserTkn = new Pointer(new MyTokenUser((int)retLength.getValue()));
		        	bRes = com.jniwrapper.win32.security.AccessToken.getTokenInformation(piToken,
		        			com.jniwrapper.win32.security.AccessToken.TokenInformationClass.TOKEN_USER, pUserTkn, new UInt32(retLength.getValue()), new Pointer(retLength));
		        	if (!bRes) {
		        		throw new Exception("Failed to get token information for process " + pid);
		        	}             
		        	// The SID pointer refers into the same buffer's padding, so the SID is read
		        	// while pUserTkn is still alive.
		        	Pointer pSid = ((MyTokenUser)pUserTkn.getReferencedObject()).getUser().getpSid();
		        	Sid sid = (Sid)pSid.getReferencedObject();
	
	        		AnsiString account = new AnsiString(256);
		        	AnsiString domain = new AnsiString(256);
		        	sid.lookupAccountSid(account, domain);
		        	// Only the bare account name is stored; the domain filled by the lookup is
		        	// dropped.
		        	p.setUser(account.getValue());
		        	
		        	} finally {
		        	// Handles are released on every path, including the continue and throw paths
		        	// above.
		        	Handle.closeHandle(piToken);
		        	if (!pi.isNull()) {
		        		pi.close();
		        	}
		        	}
		        }
	        }
	        //now, retrieve the full command if necessary
	        if (isMatchFullCommand()) {
	            // WMIC runs under the same timeout as the kill waits.
	            RunCmdResponse response = RunCommandUtils.runApacheCommandLineFromFileOnWin("WMIC PROCESS get ProcessId, Commandline", getTimeout());
	            String output = response.getRunCommandOutput();
	            String[] outputArr = output.split("\\n");
	            // Column positions come from the header line, because WMIC pads every data row to
	            // the header's width.
	            int pIDStartIndex = outputArr[0].indexOf("ProcessId");
	            int commandLineStartIndex = outputArr[0].indexOf("CommandLine");
	            int legitLineLength = outputArr[0].length();
	            if( (commandLineStartIndex == -1) || (pIDStartIndex == -1) ){
	                _log.error("The output of the command \"WMIC PROCESS get ProcessId, Commandline\" was not as expected");
	                throw new Exception("Error occurred. The output of the command \"WMIC PROCESS get ProcessId, Commandline\" was not as expected");
	            }
	            l2: for (int i=1 ; i < outputArr.length ; i++) {
	                String s = outputArr[i];
	                // Rows whose length differs from the header's are skipped as incomplete.
	                if (s.length() == legitLineLength) { //omit incomplete lines
	                    // The command is cut from the CommandLine column start to one before the
	                    // ProcessId column, so this relies on CommandLine preceding ProcessId.
	                    // With CommandLine at 0 and ProcessId at 15, the command is chars 0..13
	                    // trimmed and the PID is everything from 15 on, trimmed.
	                    String cmd = s.substring(commandLineStartIndex,pIDStartIndex-1).trim();
	                    String pid = s.substring(pIDStartIndex).trim();
		        		for (MyProcess mp: allProcesses) {
		        			if (mp.getPid().equals(pid)) {
		        		    	mp.setCommand(cmd);
		        		    	// Stops at the first PID match; rows whose PID is not in the
		        		    	// snapshot are ignored.
		        		    	continue l2;
		        			}
		        		}
	                }
	            }
	        }
        }finally {
        	// The own token is always closed, and the snapshot is closed here only if an exception
        	// came before the earlier close.
        	Handle.closeHandle(currentToken);
        	if (snp != null) {
        		snp.close();
        	}
        }

        return allProcesses;
	}
	
    @Override
	protected Result killProcessByID(MyProcess processToKill) throws Exception {
    	List<MyProcess> pToKill = new ArrayList<MyProcess>();
    	pToKill.add(processToKill);
    	
    	// The list is reloaded so the inherited ID filter sees current processes; a match kills
    	// only processToKill, and the found-matches flag shapes the result.
    	List<MyProcess> allProcesses = getSystemProcesses();
    	List<MyProcess> filteredByID = filterProcessesByProcessID(allProcesses);
    	if (!filteredByID.isEmpty()) {
    		setFoundMatches(true);
    		killProcesses(pToKill);
    	}else {
    		setFoundMatches(false);
    	}
		return createResultForKillByID();  	
    }

	@Override
	protected Result killProcessesAndReturnResult(List<MyProcess> processesToKill) throws Exception {
        // killProcesses must run first because it sets the succeeded and failed lists the result
        // is built from.
        killProcesses(processesToKill);
        return createResultForKillProcessByNameAndUser();
	}
    
    @Override
	protected void killProcesses(List<MyProcess> processesToKill) throws Exception {
        StringBuilder succeededP = new StringBuilder("");
        StringBuilder failedP = new StringBuilder("");
    	ProcessSecurityOptions pso = new ProcessSecurityOptions();
        pso.setTerminate(true);
        long delayBetweenIterations = 1000;
        // The poll count is timeout/1000 + 1: a timeout of 3500 ms gives 4 polls about 1 s apart,
        // and a timeout of 0 makes the getTimeout() == 0 term below poll until the process is
        // gone.
        long numOfLoopIterations = getTimeout()/1000 + 1;
        for (MyProcess pr: processesToKill){
        	long pid = new Long(pr.getPid());
        	com.jniwrapper.win32.process.Process process = com.jniwrapper.win32.process.Process.openProcess(pso, false, pid);
        	// The listed name is the command when full-command matching is on, otherwise the
        	// executable name.
        	String processName = isMatchFullCommand() ? pr.getCommand() : pr.getProcessName();
        	// A process that cannot be opened for termination is not killed, so it goes to the
        	// failed list.
        	if (!process.isNull()){
        		// Exit code -1 is used; termination is not waited on here, hence the polling loop
        		// below.
        		process.terminate(-1);
        		process.close();
        	} else {
        		failedP.append(pr.getPid()).append(" : ").append(processName).append("<BR>");
        		continue;
        	}
        	
        	//Wait until the desired process is no longer found. Wait up to the millis specified via timeout
        	com.jniwrapper.win32.process.Process p = null;
        	for (int i=0 ; i < numOfLoopIterations || getTimeout() == 0 ; i++){
        		p = com.jniwrapper.win32.process.Process.openProcess(pso, false, pid);
        		// A null handle means the process can no longer be opened, which is taken as gone.
        		if (p.isNull()){
        			break;
        		}else{
        			p.close();
            		Thread.sleep(delayBetweenIterations);
        		}
        	}
        	// A handle that is still non-null after the last poll means the process outlived the
        	// wait.
        	if(!p.isNull()){
                failedP.append(pr.getPid()).append(" : ").append(processName).append("<BR>");
        	}else{
                succeededP.append(pr.getPid()).append(" : ").append(processName).append("<BR>");

        	}
        }
        
        // Both lists are replaced, not appended to, on every call.
        setFailedP(failedP.toString());
        setSucceededP(succeededP.toString());

	}

	/*
     * 
     * IMPLEMENTATION METHODS
     * 
     */
    private void setProcessPrivileges(AccessToken token) {
        // Note !!!
        // The following code, will INTENTIONALLY ignore failure of one of the
        // privelege values
        if (!token.enablePrivelege("SeDebugPrivilege")){
        }
        if (!token.enablePrivelege("SeSecurityPrivilege")) {
        };
        if (!token.enablePrivelege("SeSystemProfilePrivilege")){
        };
        if (!token.enablePrivelege("SeProfileSingleProcessPrivilege")){
        };
        if (!token.enablePrivelege("SeImpersonatePrivilege")){
        };
    }
    
    /**
     * A TOKEN_USER buffer of the size GetTokenInformation reported: the SID_AND_ATTRIBUTES header
     * followed by raw bytes where Windows writes the SID it points to, laid out by init with
     * 8-byte alignment.
     */
    private class MyTokenUser extends Structure{
	     private final SidAndAttributes sidAndAttributes = new SidAndAttributes();
	     private final PrimitiveArray padding;
	        
	     public MyTokenUser(int requiredSize){
	    	 // Padding is whatever the header does not cover; a reported 44 bytes gives 44 minus
	    	 // the header length in UInt8 elements.
	    	 int paddingSize = requiredSize - sidAndAttributes.getLength();
	    	 padding = new PrimitiveArray(UInt8.class, paddingSize);
	    	 init(new Parameter[]{sidAndAttributes, padding}, (short)8);
	     }
	     public SidAndAttributes getUser(){
	    	 return sidAndAttributes;
	     }
    }
}
