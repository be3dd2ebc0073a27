/*
 * Creates or updates one named value under a Windows registry key built from a root hive and a
 * backslash-separated folder path, and reports the outcome as a BooleanResult. execute runs a
 * fixed sequence that shares state through instance fields. validateRegPath opens or creates each
 * path segment into userRegKey and snapshots its values into keyList. checkKeyExistence sets
 * keyFound, and convertUserValueToRegistryValue fills userRegKeyType and userValue. The type check
 * and the equality check read those results, then the value is written, the key is closed and
 * createResult turns the three flags into a message.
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
import com.beldevex.platform.shared.utils.general.GeneralUtils;

import java.util.List;
import java.util.Map;

/**
 * This step creates a Windows Registry Key. This step supports Windows systems only.
 */
@ActionDescriptor(name = "Create a Windows Registry key", description = "This step creates a Windows Registry Key. This step supports Windows systems only.", category = "OS.Windows")
public class CreateRegistryKey extends Action
{
	/**
	 * Applied only when a value with newKeyName already sits under the target key: FAIL_IF_EXIST
	 * returns a failed result, IGNORE_IF_EXISTS returns success without writing, and
	 * UPDATE_IF_EXIST carries on to the write.
	 */
	public static enum AMode
	{IGNORE_IF_EXISTS, FAIL_IF_EXIST, UPDATE_IF_EXIST};
	
	/**
	 * The constant's name is matched by string against the keys of the map from
	 * WinFunctions.getRootRegistryKeys in validateRegPath.
	 */
	public static enum RootRegistryHive
	{HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG};

	@ParameterDescriptor(description = "The registry root hive name.", defaultValueAsString = "HKEY_LOCAL_MACHINE", out = false)
	private RootRegistryHive rootHiveName = RootRegistryHive.HKEY_LOCAL_MACHINE;

	@ParameterDescriptor(description = "The path to the folder that the target registry key will be created in.", nullable = false, out = false)
	private String parentFolderPath;

	@ParameterDescriptor(description = "The new registry key name to create.", nullable = false, out = false)
	private String newKeyName;

	@ParameterDescriptor(description = "The value to assign to the new registry key.", nullable = false, out = false)
	private String newKeyValue;

	@ParameterDescriptor(description = "The type of registry key to create, this can be either: 'SZ', 'BINARY' or 'DWORD'. ", defaultValueAsString = "SZ", out = false)
	private String newKeyType;
	/**
	 * Substituted by execute whenever newKeyType is null, so an unset type is written as SZ.
	 */
	@ParameterDescriptor(description = "", hidden = true)
	private String DEFAULT_KEY_TYPE = RegistryKeyType.SZ.toString();
	
	@ParameterDescriptor(description = "Indicates what action to take if the key already exists.", defaultValueAsString = "UPDATE_IF_EXIST", out = false)
	private AMode ifExistsActionMode = AMode.UPDATE_IF_EXIST;
		
	/**
	 * When true, each missing segment of parentFolderPath is created instead of failing the run,
	 * and neededToForce is raised.
	 */
	@ParameterDescriptor(description = "Indicates whether to create the full path specified in case it doesn't exist.", in = true, out = false, defaultValueAsString = "False")
	private boolean shouldCreateParentFolderPath = false;
	
	@ParameterDescriptor(description = "Inner settings", hidden = true)
	private transient Map<String, RegistryKey> regKeys;

	@ParameterDescriptor(description = "Inner settings", hidden = true)
	private transient Map<String, RegistryKeyType> regKeyTypes;

	@ParameterDescriptor(description = "Inner variable - valid registry key type as converted from user supplied type", hidden = true)
	private transient RegistryKeyType userRegKeyType = null;
	
	@ParameterDescriptor(description = "Inner variable - valid registry key as converted from user supplied type", hidden = true)
	private transient RegistryKey userRegKey = null;
	
	/**
	 * Filled once at the end of validateRegPath from the final key. checkKeyExistence,
	 * validateKeyType and checkKeyValue all scan this snapshot rather than querying the registry
	 * again.
	 */
	@ParameterDescriptor(description = "Inner variable - When the path will be found valid, this will contain its felds", hidden = true)	
	private transient List<RegistryKeyValues.RegistryValueEntry> keyList;
	
	/**
	 * Any forced creation makes execute write the value even when it equals the input, and adds
	 * the "registry tree was created" wording to the message.
	 */
	@ParameterDescriptor(description = "Inner variable - mark if the action created folders", hidden = true)
	private boolean neededToForce = false;
	
	@ParameterDescriptor(description = "Inner variable - if key existed before", hidden = true)
	private boolean keyFound = false;
	
	@ParameterDescriptor(description = "Inner variable - if key value equals user input", hidden = true)
	private boolean keyEqualsUserValue = false;

	@ParameterDescriptor(description = "Inner variable - contains the users value in the correctly converted type before inserting/updating the registry", hidden = true)
	private transient Object userValue = null;
	
	@ParameterDescriptor(description = "List of supported OSes", hidden = true)
	private String[] oses = {"Windows"};
	
	@Override public Result execute()
	{
		// These are instance fields, so the flags are reset here. Otherwise a second execute on
		// the same object would reuse outcomes from the previous run.
		regKeys = WinFunctions.getRootRegistryKeys();
		regKeyTypes = WinFunctions.getKeyTypes();
	    neededToForce = false;
	    keyEqualsUserValue = false;
	    keyFound = false;
		
	    if (!UtilsPack.filterOS(oses)) 
	    {
        	String osmsg = UtilsPack.join(oses, ", ");
            String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ", osmsg, " OSes only."});
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
	    
		try {
			if(newKeyType == null)
			{
				newKeyType = DEFAULT_KEY_TYPE;
			}
			
			_log.debug("Validating registry path");
			// Must run first: it sets userRegKey and keyList, which every later step reads.
			if (!validateRegPath(rootHiveName.toString(), parentFolderPath)){	
				String msg = UtilsPack.join(new String[]{"The registry key path ", rootHiveName.toString(),
				         "\\", parentFolderPath, " is missing."});
				_log.error(msg);
				return new BooleanResult(false, msg);
			}
			
			_log.debug("Checking key existence " + newKeyName);
			if (checkKeyExistence(newKeyName))
			{
				String msg="Key exists";
				// UPDATE_IF_EXIST only logs and leaves the switch, so control falls through to
				// conversion and the write like a new key.
				switch (getIfExistsActionMode())
				{
					case FAIL_IF_EXIST:
						_log.error(msg);
						return new BooleanResult(false, msg);
						
					case IGNORE_IF_EXISTS:
						_log.info(msg);
						return new BooleanResult(true, msg);
						
					case UPDATE_IF_EXIST:
						_log.info(msg+", updating to given value");
				}
			}
			
			_log.debug("Converting user type to native type");
			// Sets userRegKeyType and userValue. The type check and the value comparison below
			// depend on both, so this order cannot change.
			if (!convertUserValueToRegistryValue(getNewKeyValue(), newKeyType)) {
		    	String msg="Unable to convert input key value to native registry value type";
		    	_log.error(msg);
				return new BooleanResult(false, "Unable to convert input key value to native registry value type");
		    }
			
			_log.debug("Validating user type to native type");
			// Only an existing value is type-checked. A new value may take any type the conversion
			// accepted.
			if (keyFound && !validateKeyType(newKeyName, newKeyType)) {
		    	String msg = UtilsPack.join(new String[]{"The value type ", newKeyType, " of the key ", newKeyName, " is invalid or does not match the type of the existing key."});
		        _log.error(msg);
				return new BooleanResult(false, msg );
		    }
		    
		    if (checkKeyValue(newKeyName, getNewKeyValue()))
		    {
		    	keyEqualsUserValue = true;
		    }
		    
		    // A value already equal to the input is rewritten only when path segments were created
		    // in this run.
		    if ( neededToForce || ! keyEqualsUserValue ) {
		    	userRegKey.values().put(newKeyName, userValue, userRegKeyType);
		    }
		    
		    // Closes the deepest key reached by validateRegPath, whether it was opened or created.
		    userRegKey.close();
	        
		} catch (Exception ex) {
        	String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }
		
		// Reached only by the write path. Every early return builds its own result.
		return createResult();
	}

	/**
	 * Creates a user-friendly message describing the outcome and return it as a
	 * new BooleanResult.
	 *
	 * @return Boolean result, message is also written to the debug log.
	 */
	private Result createResult()
	{
	    StringBuilder sb = new StringBuilder();
	    sb.append("Finished successfully: ");
	    sb.append("Registry key '");
	    sb.append(getNewKeyName());
	    sb.append("' was ");
	    // Example: keyFound true, keyEqualsUserValue true, neededToForce false yields "Finished
	    // successfully: Registry key 'X' was not updated because the value equals the user entered
	    // value."
	    if (keyEqualsUserValue)
	    {
	    	sb.append("not ");
	    }
	    
	    if (keyFound)
	    {
	    	sb.append("updated");
	    }
	    else
	    {
	    	sb.append("created");
	    }
	    if (neededToForce)
	    {
	    	sb.append(" and its registry tree was created.");
	    }
	    else if (keyEqualsUserValue)
	    {
	    	sb.append(" because the value equals the user entered value.");
	    }
	    else
	    {
	    	sb.append(".");
	    }
	    String msg = sb.toString();
   	    _log.debug(msg);
	    return new BooleanResult(true, msg);
	}

	private boolean convertUserValueToRegistryValue(String keyValue, String keyType) {
		
		// The result is compared by identity against RegistryKeyType constants. Any type not
		// matched below makes the method return false.
		userRegKeyType = WinFunctions.convertUserTypeToRegistryType( keyType );
		if ( userRegKeyType == RegistryKeyType.SZ || userRegKeyType == RegistryKeyType.EXPAND_SZ )
	    {
			userValue = keyValue;
			return true;
	    }
		if ( userRegKeyType == RegistryKeyType.MULTI_SZ )
	    {
			// MULTI_SZ input is split on semicolons. "a;b;c" becomes the array {"a","b","c"}.
			userValue = keyValue.split(";");
			return true;
	    }
		if ( userRegKeyType == RegistryKeyType.DWORD )
	    {
			// DWORD text is always parsed as hexadecimal. When "0x" appears, the first two
			// characters are dropped, so "0x1A" becomes "1A" and gives 26, while plain "10" gives
			// 16.
			if (keyValue.indexOf("0x") > -1) {
				keyValue = keyValue.substring(2, keyValue.length());
			}
			try {
			    userValue = Long.parseLong(keyValue, 16);
			} catch (NumberFormatException e) {
			    return false;
			}
			return true;
	    }
		
		if ( userRegKeyType == RegistryKeyType.BINARY )
	    {
			// BINARY input is handed to GeneralUtils as hex text, and its result is taken as
			// success without a parse check.
			userValue = GeneralUtils.getByteArrayFromHexString(keyValue);
			return true;
	    }
		
		return false;
		
	}
	
	private boolean checkKeyValue(String keyName, Object keyValue) {
		
		// Compares entries against the converted userValue field, not the keyValue argument, so it
		// gives a meaningful answer only after conversion has run.
		for (RegistryKeyValues.RegistryValueEntry entry : keyList) {
			if (entry.getKey().equals( keyName )) {
		        if (entry.getValue().equals(userValue))
		        {
		        	return true;
		        }
		    }
		}
		return false;
	}
	
	private boolean checkKeyExistence(String keyName) {
		// An empty key has no values, so keyFound stays false.
		if ( keyList.size() == 0 ) {
			return false;
		}
		for (RegistryKeyValues.RegistryValueEntry entry : keyList) {
			_log.debug(UtilsPack.join(new String[]{"Key ", entry.getKey().toString(), " exists."}));
	        if (entry.getKey().toString().equals( keyName )) {
				_log.debug(UtilsPack.join(new String[]{"Key ", keyName, " exists."}));
		        keyFound = true;
		        return true;
		    }
		}
		return false;
	}
	
	private boolean validateRegPath(String root, String regpath) {
	    // Finds the root RegistryKey whose map key equals the hive name. If none matches,
	    // userRegKey keeps its prior value, and the null check below catches only the unset case.
	    for (Map.Entry<String, RegistryKey> entry : regKeys.entrySet()) {
	    	if(entry.getKey().equals( root )) {
	            userRegKey = entry.getValue();
	        }
	    }
	    
	    if(userRegKey == null){
	    	return false;
	    }
	    _log.debug(UtilsPack.join(new String[]{"Selected ", userRegKey.getName(), " ."}));
	    
	    // The regex "\\\\" matches a single backslash. "SOFTWARE\\Foo\\Bar" walks SOFTWARE, then
	    // Foo, then Bar, each opened or created beneath the previous one.
	    for (String folder : regpath.split("\\\\")){
	    				        
	        if (userRegKey.exists(folder, WindowsOsUtils.getDesiredRegistryAccessMode())) {	        	
	            // Opened with the second argument true and the access mode from WindowsOsUtils, so
	            // the final key can take the value write in execute.
	            userRegKey = userRegKey.openSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode());
	            _log.debug(UtilsPack.join(new String[]{"Selected ", folder, " ."}));
	            
	        } else if (shouldCreateParentFolderPath) {
	        	neededToForce = true; 
	        	userRegKey = userRegKey.createSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode());
	            _log.debug(UtilsPack.join(new String[]{"Created ", folder, " ."}));
	        } else {
	        	
	            // Stops at the first missing segment when creation is off, leaving userRegKey on
	            // the last segment reached.
	            return false;
	        }   
	    }
	    // Snapshot of the target key's values, taken before any write in this run.
	    keyList = userRegKey.values().getEntries();
	    return true;
	}
	
	private boolean validateKeyType(String keyName, String keyType) {
		// Only the first entry with the matching name decides the result. A name that is not
		// present also counts as a mismatch.
		for (RegistryKeyValues.RegistryValueEntry entry : keyList) {
	        if (entry.getKey().toString().equals( keyName )) {
		        if (entry.getType().equals( userRegKeyType )) {
	            	_log.debug("Key type match");
			        return true;
		        }
		        _log.debug("Key type mismatch");
	        	return false;
	        }
	    }
		
		_log.debug("Key type mismatch");
		return false;
	}

    /**
     * Returns the type mapped to keyType in regKeyTypes, which execute fills. A null or unmatched
     * name falls back to SZ.
     */
    public RegistryKeyType getRegistryValueType( String keyType ) {
        if (keyType == null) {
            return RegistryKeyType.SZ;
        }
        for (Map.Entry<String, RegistryKeyType> entry : regKeyTypes.entrySet()) {
        	if(entry.getKey().equals( keyType ))
        	{
        		return entry.getValue();
        	}
        }
        return RegistryKeyType.SZ;
    }
	
	
	/**
	 * @return The new registry key name to create.
	 */
	public String getNewKeyName()
	{
		return newKeyName;
	}
	
	/**
	 * @param newKeyName The new registry key name to create.
	 */
	public void setNewKeyName(String newKeyName)
	{
		this.newKeyName = newKeyName;
	}
	
	/**
	 * @return The value to assign to the new registry key.
	 */
	public String getNewKeyValue()
	{
		return newKeyValue;
	}
	
	/**
	 * @param newKeyValue The value to assign to the new registry key.
	 */
	public void setNewKeyValue(String newKeyValue)
	{
		this.newKeyValue = newKeyValue;
	}
	
    /**
     * @return The type of registry key to create, this can be either: 'SZ', 'BINARY' or 'DWORD'.
     */
    public String getNewKeyType()
    {
        return newKeyType;
    }
    
    /**
     * @param newKeyType The type of registry key to create, this can be either: 'SZ', 'BINARY' or 'DWORD'.
     */
    public void setNewKeyType(String newKeyType)
    {
        this.newKeyType = newKeyType;
    }

	/**
	 * @return The path to the folder that the target registry key will be created in.
	 */
	public String getParentFolderPath()
	{
		return parentFolderPath;
	}
	
	/**
	 * @param parentFolderPath The path to the folder that the target registry key will be created in.
	 */
	public void setParentFolderPath(String parentFolderPath)
	{
		this.parentFolderPath = parentFolderPath;
	}
	
	/**
	 * @return The name of the registry root hive to set for the new registry key.
	 */
	public RootRegistryHive getRootFolder()
	{
		return rootHiveName;
	}
	
	/**
	 * @param rootFolder The name of the registry root hive to set for the new registry key.
	 */
	public void setRootFolder(RootRegistryHive rootFolder)
	{
		this.rootHiveName = rootFolder;
	}
	
    /**
     * @return value of what action should be taken if the key already exists
     */
    public AMode getIfExistsActionMode()
    {
        return ifExistsActionMode;
    }

    /**
     * @param ifExistsActionMode value of ifExistsActionMode to save.
     */
    public void setIfExistsActionMode( AMode ifExistsActionMode )
    {
        this.ifExistsActionMode = ifExistsActionMode;
    }

	public void setShouldCreateParentFolderPath(boolean shouldCreateParentFolderPath) {
		this.shouldCreateParentFolderPath = shouldCreateParentFolderPath;
	}    
    
	
	// It's needed so the action could be serialized.
	private static final long serialVersionUID = -4916210973434348046L;

}
