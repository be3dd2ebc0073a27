/*
 * Fetches the node list from the /v4/nodes HTTP endpoint on localhost port 8080 and maps each
 * node's certname to its environment fact. execute runs the curl command through execCmd, which
 * parses the JSON array into nodesEnvMap. execute then puts that map into a success response, or
 * builds an error response from errMessage when the exit code is non-zero.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.puppet;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.CMActionBase;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetPuppetNodesResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMGetPuppetNodesAction extends CMActionBase {

	private static final long serialVersionUID = 1782566020947694371L;
	/**
	 * The URL is fixed, so this action takes nothing from the request.
	 */
	private final String command[] = new String[]{"bash" , "-c", "curl 'http://localhost:8080/v4/nodes'"};
	/**
	 * Key is certname, value is facts-environment. optString gives "" for a missing field, so a
	 * node lacking either field still gets an entry, and a repeated certname keeps the last value.
	 */
	private Map<String,String> nodesEnvMap;
	private String errMessage;

	@Override
	public Result execute() {
		Result result = new BooleanResult(true);
		try{
			//Get all Puppet nodes
			int exitCode = execCmd(command);
			if (exitCode != 0) {
				this._log.error("There was an error retrieving the Puppet Nodes");
				this.configReturnResult = new ConfigurationErrorResponse("Unable to Retrieve Nodes List. Reason:" + this.errMessage);
				return new BooleanResult(false,String.format("There was an error getting the nodes List %s",this.errMessage));
			}
			this.configReturnResult = new GetPuppetNodesResponse();
			((GetPuppetNodesResponse)this.configReturnResult).setSuccess(true);
			((GetPuppetNodesResponse)this.configReturnResult).setNodesAndEnv(this.nodesEnvMap);
		}catch(Exception e ){
			this.configReturnResult = new ConfigurationErrorResponse("Unable to Retrieve Environment List. Reason:" + e.getMessage());
			return new BooleanResult(false,String.format("There was an error getting the environment List %s",e.getMessage()));
		}
		return result;
	}

	/**
	 * Same capture sequence as the other actions: whole stdout, then whole stderr, wait, exit
	 * code. It returns -1 on interruption and destroys the process in finally.
	 */
	public int execCmd(String[] cmd) throws IOException {
		int ret = 0;
		Process proc = null;
		try {
			_log.info("Exeute cmd for CMGetPuppetNodesAction:" + String.join(" ", cmd));		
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
				try{
					//if output is JSON Array, then try to parse it, if not it is a error from puppet
					JSONArray jsonArr = new JSONArray(val);
					this.nodesEnvMap = new HashMap<String,String>();
					JSONObject node;
					for(int i=0 ; i< jsonArr.length() ;i++ ){
						// getJSONObject throws if an element is not an object; the catch below
						// absorbs that too, leaving the map partly filled.
						node = jsonArr.getJSONObject(i);
						this.nodesEnvMap.put(node.optString("certname"), node.optString("facts-environment"));
					}
				}catch(JSONException je){}//Nothing to do this in case of it is not an array
				
			}else{
				this.errMessage = val;
			}
		} catch (InterruptedException e) {
			this.errMessage = e.getMessage();
			_log.info("Exception for geting puppet nodes: "+ e.getMessage());
			ret = -1;
		} finally {
			if (null != proc) {
				proc.destroy();
			}
		}
		return ret;
	}
}
