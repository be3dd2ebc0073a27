/*
 * Deletes one named value, which this code calls a key, from a registry folder after checking that
 * it exists and has the expected type. validateRegPath opens every segment of folderPath from the
 * chosen root hive, leaves the final folder in userRegKey and caches its value entries in keyList.
 * checkKeyExistence and validateKeyType then both scan that cached list, and the type check
 * compares against userRegKeyType, which execute must convert from keyType first. Only after all
 * three checks pass is the value removed and the folder key closed. A missing path or missing
 * value yields success or failure according to failIfNotExist, while a type mismatch or exception
 * always fails.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.registry.RegistryKeyType;
import com.jniwrapper.win32.registry.RegistryKeyValues;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.WinFunctions;
import com.beldevex.platform.shared.util.windows.WindowsOsUtils;

import java.util.List;
import java.util.Map;

@ActionDescriptor(name = "Delete Windows Registry Key", description = "This step deletes a Windows Registry " +
        "folder. This step supports Windows systems only.", category= "OS.Windows")
public class DeleteRegistryKey extends Action {
    /**
     * The default here is HKEY_CLASSES_ROOT; its toString() must match a key of
     * WinFunctions.getRootRegistryKeys() or the path is reported missing.
     */
    @ParameterDescriptor(description = "The registry root hive name.",  defaultValueAsString = "HKEY_CLASSES_ROOT",
            out = false)
    private CreateRegistryKey.RootRegistryHive rootHiveName = CreateRegistryKey.RootRegistryHive.HKEY_CLASSES_ROOT;

    /**
     * Every segment, including the last, is opened, so the value is looked up inside the final
     * folder itself.
     */
    @ParameterDescriptor(description="The path of the folder that contains the key to delete.",
            nullable=false, out = false)
    private String folderPath;
    
    /**
     * Compared with String.equals against each cached entry name, so the match is exact and
     * case-sensitive.
     */
    @ParameterDescriptor(description="The registry key name to delete.",
            nullable=false, out = false)
    private String keyName;
    
    /**
     * Converted by WinFunctions.convertUserTypeToRegistryType before the type check; the value is
     * only deleted if its stored type equals the converted type.
     */
    @ParameterDescriptor(description= "Type of registry key to delete. The valid types are SZ, BINARY and DWORD.",
            defaultValueAsString = "SZ", out = false)
    private String keyType = "SZ";

    /**
     * Only governs the missing-path and missing-value outcomes; a type mismatch fails regardless
     * of this flag.
     */
    @ParameterDescriptor(description= "Indicates whether to fail if the key doesn't exist, True to fail, False to ignore.",
            defaultValueAsString = "false", out = false)
    private boolean failIfNotExist = false;

    /**
     * Transient and filled during execute; validateKeyType reads it, so it must be assigned before
     * that call.
     */
    @ParameterDescriptor(description = "Inner variable - valid registry key type as converted from user supplied type", hidden = true)
    private transient RegistryKeyType userRegKeyType = null;

    @ParameterDescriptor(description = "Inner variable - valid registry key as converted from user supplied type", hidden = true)
    private transient RegistryKey userRegKey = null;

    /**
     * Snapshot of the opened folder's value entries taken at the end of a successful
     * validateRegPath; both checks read this list instead of querying the registry again.
     */
    @ParameterDescriptor(description = "Inner variable - When the path will be found valid, this will contain its felds", hidden = true)
    private transient List<RegistryKeyValues.RegistryValueEntry> keyList;

    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = new String[] {"Windows"};


    private static final long serialVersionUID = -1111065205127773014L;

    public Result execute(){

        // Pre-requisite check if this command can run on this os
        if  (!UtilsPack.filterOS(getOses()))
        {
            String osmsg = UtilsPack.join(getOses(), ", ");
            String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ", osmsg, " OSes only."});
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        try{
            _log.debug("Validating registry path");
            // Check if the key path is valid.
            if (!validateRegPath(getRootHiveName(), getFolderPath()))
            {
                String msg = UtilsPack.join(new String[]{"The registry key path ", getRootHiveName().toString(), "\\",
                        getFolderPath(), " is missing."});
                _log.error(msg);
                // With failIfNotExist false this returns true, so a missing path counts as success
                // even though it is logged at error level.
                return new BooleanResult(!failIfNotExist, msg);
            }


            // Check if the key already exists.
            _log.debug("Checking key existence " + getKeyName());
            // Relies on keyList having been filled by the successful validateRegPath just above.
            if (!checkKeyExistence(getKeyName()))
            {
                String msg =  UtilsPack.join(new String[]{"The key at ", getRootHiveName().toString(), "\\", getFolderPath(),
                                " is missing."});
                _log.error(msg);
                return new BooleanResult(!failIfNotExist, msg);
            }

            // check if the specified type is valid.
            userRegKeyType = WinFunctions.convertUserTypeToRegistryType(getKeyType());
            _log.debug("Checking key type " + getKeyName());
            if (!validateKeyType(getKeyName(), getKeyType()))
            {
                String msg;
                msg = UtilsPack.join(new String[]{"The value type ", getKeyType(), " of the key ", getKeyName(),
                            " is invalid or does not match the type of the existing key."});
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            // Removes the value by name from the folder opened last in validateRegPath, then
            // closes that folder key.
            getUserRegKey().values().remove(getKeyName());
            getUserRegKey().close();

        } catch (Exception ex) {
            String msg = "Exception occurred: "+ ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }

        return createResult();
    }

    private Result createResult() {
        StringBuilder sb = new StringBuilder();
        sb.append("Finished successfully: ").append("Key ").append(getKeyName()).append(" in ")
                .append(getRootHiveName()).append("\\").append(getFolderPath()).append(" was deleted.");
        String msg = sb.toString();
        _log.debug(msg);
        return new BooleanResult(true, msg);
    }

    /**
     * Returns true on the first cached entry whose name equals keyName; an empty list or no equal
     * name gives false.
     */
    private boolean checkKeyExistence(String keyName) {
        // No entries found -> no keys exists.
        if (keyList.size() == 0) {
            return false;
        } else {
            for (RegistryKeyValues.RegistryValueEntry entry : keyList) {
                _log.debug(UtilsPack.join(new String[]{"key ", entry.getKey().toString(), " exists."}));
               if (entry.getKey().toString().equals(keyName))  {
                   _log.debug(UtilsPack.join(new String[]{"key ", keyName, " exists."}));
                   return true;
               }
            }
        }
        return false;
    }

    /**
     * Overload that takes the hive enum and compares its toString() with the root map keys; unlike
     * the folder action it opens the last segment as well and ends by caching that folder's
     * values.
     */
    private boolean validateRegPath(CreateRegistryKey.RootRegistryHive root, String regpath){

    	// Set the root key.
    	for (Map.Entry<String, RegistryKey> entry : WinFunctions.getRootRegistryKeys().entrySet() ) {
    		if (entry.getKey().equals(root.toString())) {
    			setUserRegKey(entry.getValue());
    		}
    	}
    	if (getUserRegKey() == null) {
    		return false;
    	}  else {
    		_log.debug(UtilsPack.join(new String[]{"Selected ", getUserRegKey().getName(), " ."}));
    	}
    	
    	// Open each of the parts of the path, if there is one that can't be opened, return false.
    	for (String folder : regpath.split("\\\\")) {
    		if (!getUserRegKey().exists(folder, WindowsOsUtils.getDesiredRegistryAccessMode())) {
    			return false;
    		} else {
    			setUserRegKey(getUserRegKey().openSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode()));
    			_log.debug(UtilsPack.join(new String[]{"Selected ", folder, " ."}));
    		}
    	}
    	keyList = getUserRegKey().values().getEntries();
    	return true;
    }
    
    /**
     * The first entry whose name equals keyName decides the result, true only if its type equals
     * userRegKeyType; no entry with that name gives false.
     */
    private boolean validateKeyType(String keyName, String keyType){

    	for (RegistryKeyValues.RegistryValueEntry entry : keyList) {
    		   if (entry.getKey().toString().equals(keyName))  {
    			   if (entry.getType().equals(userRegKeyType)) {
    				  _log.debug("key type match");
    				  return true;
    			   } else {
    				   _log.debug("key type mismatch");
    				   return false;
    			   }
    		   }
    	}
    	_log.debug("key type mismatch");
    	return false;
    }
    
	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public CreateRegistryKey.RootRegistryHive getRootHiveName() {
		return rootHiveName;
	}

	public void setRootHiveName(CreateRegistryKey.RootRegistryHive rootHiveName) {
		this.rootHiveName = rootHiveName;
	}

	public boolean isFailIfNotExist() {
		return failIfNotExist;
	}

	public void setFailIfNotExist(boolean failIfNotExist) {
		this.failIfNotExist = failIfNotExist;
	}

	public String[] getOses() {
		return oses;
	}

    public RegistryKey getUserRegKey() {
        return userRegKey;
    }

    public void setUserRegKey(RegistryKey userRegKey) {
        this.userRegKey = userRegKey;
    }

}
