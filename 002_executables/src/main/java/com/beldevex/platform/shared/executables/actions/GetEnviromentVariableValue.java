/*
 * Looks up one environment variable of the running JVM process and exposes its value and whether
 * it exists as outputs. execute checks the name, queries System.getenv, and sets variableValue and
 * wasFound before returning a result whose success flag matches whether the variable was found.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

@ActionDescriptor(name = "Get Environment Variable Value",
        		description = "This step retrieves environment variable value."
        		+ "If environment variable with given name was not defined, this step will fail.",
        		category = "OS"
)
public class GetEnviromentVariableValue extends Action {

	private static final long serialVersionUID = 4050874514505046727L;
	
	@ParameterDescriptor(description = "The name of the environment variable.",
			   			 nullable = false,
			   			 out = false)
	private String variableName;
	@ParameterDescriptor(description = "The value of the environment variable.",
			   			in = false)
	private String variableValue;
	@ParameterDescriptor(description = "Indicates whether variable was foudn.",
			  			in = false)
	private boolean wasFound = true;
	

	@Override
	public Result execute() {
		if (variableName == null || variableName.isEmpty()){
			return new BooleanResult(false, "Given variable name is empty");
		}
		else{
			// System.getenv returns null for an undefined variable; a variable defined with an
			// empty value comes back as an empty string and counts as found.
			String s = System.getenv(variableName);
            if (s == null){ //doesnt find env var
            	// variableValue is left untouched here, so it keeps whatever it held before.
            	wasFound = false;
                return new BooleanResult(false, "Variable with name " + variableName + " is not defined.");
            }
            else{
            	wasFound = true;
                variableValue = s;
            	return new BooleanResult(true, "Value of environment variable " + variableName + " is " + variableValue);
            }
		}
	}
	
	public String getVariableName() {
		return variableName;
	}
	
	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}
	
	public String getVariableValue() {
		return variableValue;
	}
	
	public void setVariableValue(String variableValue) {
		this.variableValue = variableValue;
	}
	public boolean isWasFound() {
		return wasFound;
	}

	public void setWasFound(boolean wasFound) {
		this.wasFound = wasFound;
	}

}
