/*
 * Sets an environment variable in several stages. It refuses when the variable is absent and
 * creation is disabled, then patches the running JVM's environment maps, and on Windows also
 * writes the value under the machine-wide Session Manager\Environment registry key. execute runs
 * these stages in that order and stops at the first failure. setVariableInProcess makes the
 * in-process change, and createResult turns the outcome of the registry lookup into the final
 * BooleanResult. The three annotated fields are the action's inputs, set through the setters.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.registry.RegistryKeyValues;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

@ActionDescriptor(
	name = "Update Environment Variable",
	description = "This action updates environment variables. In POSIX system this will update only the process environment itself. In Windows systems it will update also the system environment.",
	category = {"OS.Windows", "System"}
)
public class UpdateEnviromentVariable extends Action {
    private static final long serialVersionUID = -3663530062279353972L;

    @ParameterDescriptor (description = "The name of the environment variable to update.",
            nullable = false,
            out = false)
    private String variableName;


    @ParameterDescriptor (description = "The new value for the environment variable specified.",
            nullable = false,
            out = false)
    private String variableValue;


    @ParameterDescriptor (description = "Indicates whether to create the specified environment variable if it doesn't exist.",
            out = false,
            defaultValueAsString = "True")
    private boolean createIfNotExists = true;

	@Override
	public Result execute() {
		// This existence check looks only at the current process environment, before anything is
		// changed.
		if(!System.getenv().containsKey(getVariableName()) && !createIfNotExists)
			return new BooleanResult(false, "Environment variable [" + getVariableName() + "] doesn't exist.");
		// The in-process update comes first, so if it fails the action returns false without
		// touching the registry.
		boolean variableWasSet = setVariableInProcess();          
        if (!variableWasSet) {
            return new BooleanResult(variableWasSet, "Environment variable [" + getVariableName() + "] was not set due to error.<br>Refer the log for more details.");
        } else if (!UtilsPack.filterOS(new String[]{"Windows"})) {
            return new BooleanResult(variableWasSet, "Environment variable [" + getVariableName() + "] updated successfully. Value is [" + getVariableValue() + "]");
        }
		boolean isVariableExist = false;
		
		RegistryKey evvar;
		try {
			// Walks down to HKEY_LOCAL_MACHINE\SYSTEM\CurrentControlSet\Control\Session
			// Manager\Environment; only the last key is opened with write access (the true
			// argument).
			evvar = RegistryKey.LOCAL_MACHINE.openSubKey( "SYSTEM" 		).
		    		openSubKey( "CurrentControlSet"	).
		    		openSubKey( "Control" 			).
		    		openSubKey( "Session Manager" 	).
		    		openSubKey( "Environment" , true);
			
			for ( RegistryKeyValues.RegistryValueEntry key : evvar.values().getEntries() ) { 
				// Names are compared case-insensitively, and every matching entry is overwritten
				// with the new value.
				if(key.getKey().toString().equalsIgnoreCase(getVariableName())) {
					isVariableExist = true;
					key.setValue(getVariableValue());
					if(_log.isDebugEnabled())
						_log.debug("Variable found and updated :" + getVariableName());
				}
			}
					
			// A new registry value is written only when no entry matched and creation is allowed.
			if(!isVariableExist && createIfNotExists) {
				_log.debug(UtilsPack.join(new String[]{"Variable ",getVariableName()," was missing created new."}));
				evvar.values().put(getVariableName(), getVariableValue());
			}
			evvar.close();
		} catch (Exception ex) {
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}
		
		// isVariableExist reflects the registry, not the process. So if a variable is present in
		// the process but missing from the registry while creation is off, createResult reports
		// failure.
		return createResult(isVariableExist);
	}

    // Writes through reflection into the maps behind System.getenv(). If either named field is
    // absent, the code falls back to the backing map of the unmodifiable view that getenv returns.
    // Both fields are looked up before either map changes.
    private boolean setVariableInProcess() {
        try {
            Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");
            // Both fields are static, which is why get(null) is used.
            Field theEnvironmentField = processEnvironmentClass.getDeclaredField("theEnvironment");
            theEnvironmentField.setAccessible(true);
            Map<String, String> env = (Map) theEnvironmentField.get(null);

            // If ProcessEnvironment lacks this field, the lookup throws NoSuchFieldException
            // before either map is modified, and control moves to the fallback below.
            Field theCaseInsensitiveEnvironmentField = processEnvironmentClass.getDeclaredField("theCaseInsensitiveEnvironment");
            theCaseInsensitiveEnvironmentField.setAccessible(true);
            Map<String, String> cienv = (Map) theCaseInsensitiveEnvironmentField.get(null);
            env.put(getVariableName(), getVariableValue());
            cienv.put(getVariableName(), getVariableValue());
            return true;
        } catch (NoSuchFieldException e) {
        	try {
        		Class[] classes = Collections.class.getDeclaredClasses();
                Map<String, String> env = System.getenv();
                for (Class cl : classes) {
                    // The nested class is matched by name; its field m is the wrapped map, so
                    // writing into it changes the map that the getenv view reads.
                    if ("java.util.Collections$UnmodifiableMap".equals(cl.getName())) {
                        Field field = cl.getDeclaredField("m");
                        field.setAccessible(true);
                        Object obj = field.get(env);
                        Map<String, String> map = (Map<String, String>) obj;
                        map.put(getVariableName(), getVariableValue());
                    }
                }
                return true;
        	} 
        	catch (Exception e2) {
        		_log.warn("Cannot update the environment variable inside the process", e2);
        		return false;
        	}
        } catch (Exception e1) {
            _log.warn("Cannot update the environment variable inside the process", e1);
            return false;
        }
    }

	// With x as the value, a found entry gives "was updated to x", and a missing entry with
	// creation on gives "was created with the value x". A missing entry with creation off returns
	// false.
	private Result createResult(boolean isVariableExist){
		if(!isVariableExist && !createIfNotExists){
			String msg = UtilsPack.join(new String[]{"Finished unsuccessfully: Environment variable '",getVariableName(),"' was not found."});
			_log.debug(msg);
			return new BooleanResult(false, msg);
		}
		String msg = UtilsPack.join(new String[]{"Finished successfully: Environment variable '",
				getVariableName(),
				"' was "+ ( isVariableExist?"updated to "+variableValue:"created with the value "+variableValue)});
		_log.debug(msg);
		return new BooleanResult(true,msg);
	}
	
	
	public String getVariableName(){
		return variableName;
	}

	public void setVariableName(String variableName){
		this.variableName = variableName;
	}

	public String getVariableValue() {
		return variableValue;
	}

	public void setVariableValue(String variableValue) {
		this.variableValue = variableValue;
	}

	public boolean isCreateIfNotExists() {
		return createIfNotExists;
	}

	public void setCreateIfNotExists(boolean createIfNotExists) {
		this.createIfNotExists = createIfNotExists;
	}
}
