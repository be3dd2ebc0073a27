/*
 * Collects Puppet role class names for one environment. execute first asks the Puppet executable
 * for that environment's master modulepath and splits it into directories. It then runs find over
 * them to pull names from lines in .pp files that open a role class. execCmd stores stdout of a
 * successful run in output and stderr of a failed one in errMessage, and execute reads whichever
 * field the exit code selects right after each call. The environment name comes from
 * setEnvironmentName, which must be called before execute.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.puppet;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.CMActionBase;
import com.beldevex.releasecenter.model.cmm.shared.requests.GetPuppetRolesRequest;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetPuppetRolesResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;

/*
 * workflow is as following
 * 	We assume puppet exe is available in same directory as of 
 *  master so get environment path using 
 *  ${PUPPET_HOME}/puppet config print modulepath --section master --environment ${environment}
 *	Search the module paths above for ".pp" files with find
 *	take role names with awk from lines starting with "class role::"
 *
*/
public class CMGetPuppetRolesAction extends CMActionBase {
	private static final long serialVersionUID = 197258959206092144L;
	private String environmentName;
	private List<String> roles;
	private String errMessage;
	/**
	 * Holds stdout of the latest successful command; a failing command does not clear it.
	 */
	private String output;

	@Override
	public Result execute() {
		GetPuppetRolesRequest request = (GetPuppetRolesRequest)this.configureRequest;
		// The executable directory and the environment name are $1 and $2 after the "bash" $0
		// placeholder, expanded inside quotes rather than joined into the script text.
		String[] command_get_env_paths = new String[]{
				"bash", 
				"-c", 
				"\"$1\"/puppet config print modulepath --section master --environment \"$2\"",
				"bash",
				request.getPuppetExePath(),
				this.getEnvironmentName()};
		//modulespath : path where it will find *.pp files
		//concat with environment name
		Result result = new BooleanResult(true);
		int exitCode;
		try {
			exitCode = execCmd(command_get_env_paths);
			if (exitCode == 0) {
				// modulepath is colon separated: "/a/modules:/b/modules\n" trims and splits into
				// two directories. Empty pieces from doubled or edge colons are skipped below.
				String[] paths = this.output.trim().split(":");
				List<String> command_get_roles = new ArrayList<>(Arrays.asList(
						"bash", 
						"-c", 
						"find \"$@\" -name '*.pp' -exec awk '/^class role::[a-zA-Z]/ {print $2}' {} \\;",
						"bash"));
				for (String p : paths) {
					if (!p.isEmpty()) {
						command_get_roles.add(p);
					}
				}
				exitCode = execCmd(command_get_roles.toArray(new String[0]));
				if(exitCode == 0){
					//Remove duplicate roles, keeping their order
					this.roles =  Arrays.asList(this.output.split(System.getProperty("line.separator")));
					// LinkedHashSet drops repeats while keeping first-seen order, so a role found
					// in several files appears once.
					this.roles = new ArrayList<>(new LinkedHashSet<>(this.roles));
					this.configReturnResult = new GetPuppetRolesResponse();
					this.configReturnResult.setSuccess(true);
					((GetPuppetRolesResponse)this.configReturnResult).setRoles(this.roles);
				}
			}
			// Covers failure of either command; if the modulepath command failed, find never ran
			// and errMessage holds that command's stderr.
			if(exitCode != 0){
				this._log.error("There was an error retrieving the Puppet Roles");
				this.configReturnResult = new ConfigurationErrorResponse("Unable to Retrieve roles List. Reason:" + this.errMessage);
				return new BooleanResult(false,String.format("There was an error getting the roles List %s",this.errMessage));
			}
		} catch (Exception e ) {
			this._log.error("There was an error retrieving the Puppet Roles" + e.getMessage());
			this.configReturnResult = new ConfigurationErrorResponse("Unable to Retrieve Environment List. Reason:" + e.getMessage());
			return new BooleanResult(false,String.format("There was an error getting the environment List %s",e.getMessage()));
		}
		return result;
	}

	public void setEnvironmentName(String em){
		this.environmentName = em;
	}
	public String getEnvironmentName(){
		return this.environmentName;
	}

	/**
	 * Reads all of stdout, then all of stderr, waits and returns the exit code, or -1 if
	 * interrupted; the process is destroyed in finally.
	 */
	public int execCmd(String[] cmd) throws IOException {
		int ret = 0;
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(cmd);

			InputStream is = proc.getInputStream();

			@SuppressWarnings("resource")
			Scanner s = new Scanner(is).useDelimiter("\\A");
			String val = "";
			if (s.hasNext()) {
				val = s.next();
			} else {
				val = "";
			}

			@SuppressWarnings("resource")
			Scanner es = new Scanner(proc.getErrorStream()).useDelimiter("\\A");
			String errVal = es.hasNext() ? es.next() : "";

			proc.waitFor();
			ret = proc.exitValue();
			if (ret != 0) {
				val = errVal;
			}
			if(ret == 0){
				this.output = val;				
			}else{
				this.errMessage = val;
			}
		} catch (InterruptedException e) {
			this.errMessage = e.getMessage();
			_log.info("Exception for geting puppet roles: "+ e.getMessage());
			ret = -1;
		} finally {
			if (null != proc) {
				proc.destroy();
			}
		}
		return ret;
	}
}
