/*
 * Grants a local account the SeServiceLogonRight privilege through the Windows LSA calls exposed
 * by JNIWrapper's AdvApi32. main only builds an instance, whose constructor runs start: it
 * resolves the account to a SID, opens the policy and adds the right if the account lacks it. The
 * separate static netUseAdd creates an auto-start service on a remote host, points it at a binary
 * with arguments, starts it and blocks until it reports RUNNING.
 */
package com.beldevex.platform.shared.executables;

import com.jniwrapper.FunctionExecutionException;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.LastErrorException;
import com.jniwrapper.win32.security.Sid;
import com.jniwrapper.win32.service.Service;
import com.jniwrapper.win32.service.ServiceManager;
import com.jniwrapper.win32.system.AdvApi32;

import java.io.File;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestTest {

	private static Logger _log = LoggerFactory.getLogger(TestTest.class);
	
	public static void main(String[] args) {
		new TestTest();

	}
	
	public TestTest(){
		start();
	}
	
	private void start() {
		try {
			// The account name is resolved to a SID, and the validity check below decides whether
			// any policy call is made.
			Sid sid = AdvApi32.lookupAccountName(".", "testuser");
			// The containsAll test compares against this whole array, so the grant call runs
			// whenever at least one listed right is missing.
			String[] privs = { "SeServiceLogonRight" };
			if (Sid.isValidSid(sid)) {
				Handle policyHandle = AdvApi32.lsaOpenPolicy();
				// Grant the rights only if the account does not hold all of them yet
				if (!AdvApi32.lsaEnumerateAccountRights(policyHandle, sid).containsAll(Arrays.asList(privs))) {
					AdvApi32.lsaAddAccountRights(policyHandle, sid, privs);
				} else {
					System.out.println("User already has these priviliges.");
				}
			} else {
				System.out.println("User name is invalid.");
			}
		} catch (LastErrorException e) {
			_log.error(e.getMessage(), e);
		}
	}

    public static void netUseAdd(String serverName, String removeShare, String username, String password) {
        try {
        	System.out.println("Copying service to deployhost.example");
            
        	System.out.println("Creating service on deployhost.example");
            ServiceManager serviceManager = new ServiceManager();
            // The computer name must be set before create so that the service is registered on
            // that host rather than locally.
            serviceManager.setComputerName("deployhost.example");
            
            Service service = serviceManager.create("deployer", "Beldevex Deployer", new File("c:\\windows\\nolioDeployer\\bin\\wrapper.exe"), Service.StartupType.AUTO_START);
            System.out.println("Starting service on deployhost.example");
            if(service != null) {
	            // The binary path is replaced after creation because create takes only the File.
	            // This adds the -s switch and the config file argument to the command line.
	            service.setBinaryPath("c:\\windows\\nolioDeployer\\bin\\wrapper.exe -s c:\\windows\\nolioDeployer\\conf\\wrapper.conf");
	            service.start();
				try {
					// Blocks until the service reports RUNNING and prints each polled state. If
					// the wait is interrupted, the trace is printed and the success line below
					// still runs.
					service.waitState(Service.CurrentState.RUNNING, new Service.StatusListener() {
						@Override
						public void statusChecked(Service.Status status) {
							System.out.println(status.getCurrentState().toString());
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            System.out.println("Beldevex Deployer is up and running");
            }
        } catch (FunctionExecutionException e) {
            e.printStackTrace();
        }
    }
    
    
}
