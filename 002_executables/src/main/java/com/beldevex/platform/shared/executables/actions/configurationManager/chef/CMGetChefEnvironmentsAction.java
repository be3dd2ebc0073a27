/*
 * Lists Chef environments by running one knife command through CMRunChefCommand and parsing its
 * JSON output. execute configures and runs the command. If the command fails, execute returns a
 * false BooleanResult with an error response; otherwise it hands standard output to
 * parseOutputData. That method fills the environmentList output and, only when URIs were not
 * requested, stores a GetChefEnvironmentsResponse in configReturnResult.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetChefEnvironmentsResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CMGetChefEnvironmentsAction extends CMChefWorkstationActionBase {
	
	private static final long serialVersionUID = 7527043473816053127L;
	
	/**
	 * parseOutputData expects this output as a JSON object from environment name to URI string,
	 * whichever option is chosen.
	 */
	private final String command = "knife environment list --format=json -w";
	
	@ParameterDescriptor(name = "Environments", 
	description = "List of environments seperated by comma(,)" +
			" <br><b> example : [Environment1, Environment2] <br><b>" +
			" example with uri option : [Environment1: https://Chef-Server-hostname/environments/Environment1," +
			" Environment2: https://Chef-Server-hostname/environments/Environment2]",
	out = true, in = false, nullable = true, order = 30)
	private String[] environmentList;
	
	@ParameterDescriptor(name = "Environments with uri", 
			description = "Select true to get the list of environments with complete uri", 
			out = false, in = true, nullable = true, defaultValueAsString = "false", order = 20)
	private boolean environmentsWithUri = false;
	
	@Override
	public Result execute() {
		CMRunChefCommand runChefCommand = new CMRunChefCommand();
		runChefCommand.setCommandLineString(command);
		runChefCommand.setKnifePath(knifePath);
		runChefCommand.setChefRepoPath(chefRepoPath);
		runChefCommand.initialize();
		
		Result result = runChefCommand.execute();
		
		// On failure environmentList is left as it was; only the success path reads its length.
		if (!result.isResult()){
			_log.error("There was an error retrieving the Chef Environments");
			configReturnResult =  new ConfigurationErrorResponse("Unable to Retrieve Environment List");
			return new BooleanResult(false, String.format("There was an error getting the environment List %s", result.toString()));
		}
		
        parseOutputData(runChefCommand.getStdOutOutput());

		// parseOutputData always assigns a new array, possibly empty, so the length is available
		// here.
		return new BooleanResult(true, String.format("Retrieve Environment List with %s environments", environmentList.length));
	}
	
    private void parseOutputData(String stdOutput) {
        List<String> environmentList = new ArrayList<String>();

        try {
            JSONObject obj = new JSONObject(stdOutput);
            Iterator<?> keys = obj.keys();
            while (keys.hasNext()) {
                String environment = (String) keys.next();
                String uri = obj.getString(environment);

                if (uri != null) {
                    if (environmentsWithUri) {
                        environmentList.add(environment + ":" + uri);
                    } else {
                        environmentList.add(environment);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.environmentList = environmentList.toArray(new String[environmentList
                .size()]);

        // With URIs on, configReturnResult is not assigned here and keeps its previous value; the
        // response built here holds the bare names.
        if (!environmentsWithUri) {
            configReturnResult = new GetChefEnvironmentsResponse(environmentList);
        }
    }
}
