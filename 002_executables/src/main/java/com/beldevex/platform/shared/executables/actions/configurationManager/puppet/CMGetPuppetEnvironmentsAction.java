/*
 * Lists Puppet environment names for the Puppet executable directory given in the request, by
 * running two bash commands through execCmd. The first prints the environmentpath setting and acts
 * as a gate: a non-zero exit or an empty parsed result stops with an error response. The second
 * lists the directories under that path, and execCmd leaves their bare names in environmentList,
 * which execute wraps in the success response. execCmd passes its results to execute through the
 * environmentList and errMessage fields, so execute reads them right after each call.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.puppet;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.CMActionBase;
import com.beldevex.releasecenter.model.cmm.shared.requests.GetPuppetEnvironmentsRequest;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetPuppetEnvironmentsResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class CMGetPuppetEnvironmentsAction extends CMActionBase {
	private static final long serialVersionUID = -3616317066538897365L;
	/**
	 * Rebuilt by each successful execCmd call from that command's output lines; null until the
	 * first success.
	 */
	private List<String> environmentList;
	private String errMessage;

	@Override
	public Result execute() {
		Result result = new BooleanResult(true);
		GetPuppetEnvironmentsRequest request = (GetPuppetEnvironmentsRequest)this.configureRequest;
		String exePath = request.getPuppetExePath();

		// The executable directory is positional argument $1 after the "bash" placeholder for $0,
		// so it is expanded inside double quotes in the script rather than joined into the script
		// text, and spaces in it survive.
		String[] command_envpath = new String[]{
				"bash", 
				"-c", 
				"\"$1\"/puppet config print environmentpath",
				"bash",
				exePath};
		/**
		 * Lists the environment directories with their full path,
		 * but only the environment name is needed,
		 * so the output is post-processed to extract the name
		 */
		String[] command = new String[]{
				"bash", 
				"-c", 
				"ls -d `\"$1\"/puppet config print environmentpath`/*/",
				"bash",
				exePath};

		try{
			int exitCode = execCmd(command_envpath);
			// The first command's output also runs through the name extraction in execCmd, so one
			// printed path gives one entry; an empty list here means nothing usable was printed.
			if(exitCode != 0 || environmentList.size() ==0){
				this.errMessage = "No permission to get Puppet environmentpath value";
				this._log.error("There was an error retrieving the Puppet environmentpath. exitCode = " +  exitCode );
				this.configReturnResult = new ConfigurationErrorResponse("Unable to Retrieve Environment List. Reason:" + this.errMessage);
				return new BooleanResult(false,String.format("There was an error getting the environment List %s",this.errMessage));	
			}
			// On success this call replaces environmentList with names taken from the ls output.
			exitCode = execCmd(command);
			if (exitCode == 0) {
				this.configReturnResult = new GetPuppetEnvironmentsResponse(environmentList);
				((GetPuppetEnvironmentsResponse)this.configReturnResult).setSuccess(true);
				
			} else {
				this._log.error("There was an error retrieving the Puppet Environments");
				this.configReturnResult = new ConfigurationErrorResponse("Unable to Retrieve Environment List. Reason:" + this.errMessage);
				return new BooleanResult(false,String.format("There was an error getting the environment List %s",this.errMessage));
			}
		}catch(Exception e ){
			this.configReturnResult = new ConfigurationErrorResponse("Unable to Retrieve Environment List. Reason:" + e.getMessage());
			return new BooleanResult(false,String.format("There was an error getting the environment List %s",e.getMessage()));
		}
		return result;
	}

	/**
	 * Reads all of stdout, then all of stderr, waits for exit and returns the exit code, or -1 if
	 * interrupted. On exit 0 each output line is reduced to its last path segment in a new
	 * environmentList; otherwise the stderr text goes to errMessage.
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
				List<String> envs =  Arrays.asList(val.split(System.getProperty("line.separator")));
				this._log.info("environment list ="+envs);
				environmentList = new ArrayList<String>();
				String env = "";
				for(int i=0 ; i< envs.size() ;i++ ){
					env = envs.get(i);
					// Drops the last character, the trailing slash that ls -d prints after each
					// directory, then keeps what follows the last '/': "/x/envs/dev/" gives
					// "/x/envs/dev" and then "dev".
					env = env.substring(0,env.length()-1);
					env = env.substring(env.lastIndexOf('/')+1,env.length());
					environmentList.add(env);					
				}
				
			}else{
				this.errMessage = val;
			}
		} catch (InterruptedException e) {
			this.errMessage = e.getMessage();
			ret = -1;
		} finally {
			if (null != proc) {
				proc.destroy();
			}
		}
		return ret;
	}
}
