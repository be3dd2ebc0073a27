/*
 * Reads one named value from a Windows registry key and judges it against an expected value.
 * execute first checks the OS, then validateRegPath resolves the root hive from
 * WinFunctions.getRootRegistryKeys. It opens each backslash-separated segment of parentFolderPath
 * in turn, leaving the deepest key in userRegKey and that key's value entries in keyList.
 * checkKeyExistence and getKeyValue look up keyName in keyList, keyValueToString renders the
 * value, and the key is closed. The three result builders map the found, missing-value and
 * missing-path cases to true or false according to isValueExpected and expectedValue.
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
import com.beldevex.platform.shared.executables.MessageUtils;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.WinFunctions;
import com.beldevex.platform.shared.util.windows.WindowsOsUtils;
import com.beldevex.platform.shared.utils.general.GeneralUtils;

import java.util.List;
import java.util.Map;

@ActionDescriptor(name = "Get Windows Registry Key value",
        description = "This step locates and retrieves the specified Registry Key's value. This step supports Windows systems only.",
category = "OS.Windows")

public class FindGetRegistryKey extends Action {

    @ParameterDescriptor(description = "The registry root hive name.", out = false, nullable = false)
    private CreateRegistryKey.RootRegistryHive rootHiveName = CreateRegistryKey.RootRegistryHive.HKEY_LOCAL_MACHINE;

    @ParameterDescriptor(description = "The path to the folder that the target registry key is in.", nullable = false, out = false)
    private String parentFolderPath;

    @ParameterDescriptor(description = "The registry key whose value needs to be retrieved.", nullable = false, out = false)
    private String keyName;

    @ParameterDescriptor(description = "Type of registry key to retrieve. Valid values are : SZ, BINARY and DWORD.",  defaultValueAsString = "SZ", out = false)
    private String keyType ="SZ";

    /**
     * Compared case-insensitively with the retrieved string; when null, only the presence of the
     * value counts.
     */
    @ParameterDescriptor(description = "A value to expect in the key, this input can be used to either expect a certain value to exist or to expect a certain value not to exist.", out = false)
    private String expectedValue;

    /**
     * Flips the outcome of every result builder: true passes when the value exists and matches,
     * false passes when it is missing or differs.
     */
    @ParameterDescriptor(description = "Indicates whether the registry key should exist, and its value should match the expected value, or the key shouldn't exist or its value shouldn't match the expected value, True should exist, False shouldn't exist.", defaultValueAsString = "True", out = false)
    private Boolean isValueExpected = true;

    @ParameterDescriptor(description = "The value of the registry key.", in = false,out = true)
    private String retrievedValue;

    @ParameterDescriptor(description = "Inner variable - valid registry key type as converted from user supplied type", hidden = true)
    private transient RegistryKeyType userRegKeyType = null;

    @ParameterDescriptor(description = "Inner variable - valid registry key as converted from user supplied type", hidden = true)
    private transient RegistryKey userRegKey = null;

    /**
     * Filled by validateRegPath from the deepest opened key and read by checkKeyExistence and
     * getKeyValue, so it holds entries only after a successful path walk.
     */
    @ParameterDescriptor(description = "Inner variable - When the path will be found valid, this will contain its felds", hidden = true)
    private transient List<RegistryKeyValues.RegistryValueEntry> keyList;

    /**
     * Set to true by checkKeyExistence when keyName is found among the entries.
     */
    @ParameterDescriptor(description = "Inner variable - if key existed before", hidden = true)
    private  boolean keyFound = false;

    /**
     * Passed to UtilsPack.filterOS, and joined into the error message when that check fails.
     */
    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = {"Windows"};


    private static final long serialVersionUID = -7345306807958164464L;


    @Override
    public Result execute() {
        try {

            if (!UtilsPack.filterOS(oses)) {
                String osmsg = UtilsPack.join(oses, ", ");
                String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ",osmsg , " OSes only."});
                _log.error(msg);
                return new BooleanResult(false, msg);
            }
            // The hive enum's toString must equal a key of the WinFunctions root map, or
            // validateRegPath reports the path as missing.
            boolean pathExist  = validateRegPath(getRootHiveName().toString(), getParentFolderPath());
            if (pathExist) {
                boolean keyExist = checkKeyExistence(getKeyName());

                if(keyExist) {
                    userRegKeyType = WinFunctions.convertUserTypeToRegistryType(getKeyType());
                    // getKeyValue is reached only after checkKeyExistence found the name, so it
                    // returns a matching entry here.
                    setRetrievedValue(keyValueToString(getKeyValue(getKeyName())));
                    // Closes the deepest subkey opened during the path walk, after its value has
                    // been read.
                    getUserRegKey().close();

                    return valueWasFound();
                } else {
                    return keyDoesNotExist();
                }
            } else {
                return pathDoesNotExist();
            }
        }
        catch (Exception e) {
            _log.error(e.getMessage(), e);
            // Any exception, including one from the registry calls, becomes a false result
            // carrying the action name from the class's ActionDescriptor.
            return new BooleanResult(false, MessageUtils.getExceptionOccuredMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(), e));
        }
    }

    /**
     * With no expectedValue, the outcome is just isValueExpected. Otherwise, with expected "ON"
     * and retrieved "on", matches is true, so the result is true when isValueExpected is true and
     * false when it is false.
     */
    private Result valueWasFound() {
        if (this.expectedValue == null) {
            return new BooleanResult(this.isValueExpected, MessageUtils.getKeyValueWasFoundMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(), getRootHiveName().toString(), getParentFolderPath(), getKeyName(), getRetrievedValue()));
        }
        boolean matches = this.expectedValue.equalsIgnoreCase(getRetrievedValue());
        if (this.isValueExpected) {
            return new BooleanResult(matches, MessageUtils.getKeyValueWasFoundAndMatchesMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(), getRootHiveName().toString(), getParentFolderPath(), getKeyName(), this.expectedValue, getRetrievedValue(), matches));
        }
        return new BooleanResult(!matches, MessageUtils.getKeyValueWasFoundAndMatchesMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(), getRootHiveName().toString(), getParentFolderPath(), getKeyName(), this.expectedValue, getRetrievedValue(), matches));
    }

    /**
     * A missing value passes only when isValueExpected is false.
     */
    private Result keyDoesNotExist() {
        return new BooleanResult(!this.isValueExpected, MessageUtils.getMissingRegistryKeyMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(), getRootHiveName().toString(), getParentFolderPath(), getKeyName()));
    }

    /**
     * A hive or path segment that cannot be found is judged like a missing value: true only when
     * isValueExpected is false.
     */
    private Result pathDoesNotExist(){
        return new BooleanResult(!this.isValueExpected,MessageUtils.getMissingRegistryPathMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(),getRootHiveName().toString(), getParentFolderPath(), this.isValueExpected));
    }

     /**
      * byte[] values become a hex string via GeneralUtils, a null value becomes the empty string,
      * and any other value uses String.valueOf.
      */
     private String keyValueToString(RegistryKeyValues.RegistryValueEntry regEntry){
        Object value = regEntry.getValue();
        if(value != null && value instanceof byte[]) {
            return GeneralUtils.getByteArrayAsHexString((byte[])value);
        }
        else {
            if(value == null)
                return "";
            return String.valueOf(value);
        }
    }

    /**
     * Scans every entry without stopping and keeps the last one whose name equals keyName exactly;
     * returns null when none does.
     */
    private RegistryKeyValues.RegistryValueEntry getKeyValue(String keyName){
        RegistryKeyValues.RegistryValueEntry retEntry = null;
        for(RegistryKeyValues.RegistryValueEntry entry : keyList) {
            if(entry.getKey().toString().equals(keyName))
                retEntry = entry;
        }

        return retEntry;
    }

    /**
     * Compares each entry name with keyName exactly and case-sensitively; an empty keyList returns
     * false at once.
     */
    private boolean checkKeyExistence(String keyName) {

        if (keyList.size() == 0)
            return false;

        for (RegistryKeyValues.RegistryValueEntry entry : keyList) {
            _log.debug(UtilsPack.join(new String[]{"Key ", entry.getKey().toString(), " exists."}));

            if (entry.getKey().toString().equals(keyName)) {
                _log.debug(UtilsPack.join(new String[]{"Key ", keyName, " exists."}));
                setKeyFound(true);

                return true;

            }
        }
        return false;
    }

    /**
     * Picks the root key whose map name equals root, then walks the path one segment at a time,
     * replacing userRegKey with each opened subkey. For "SOFTWARE\Vendor" the split gives
     * "SOFTWARE" and then "Vendor". If "Vendor" is absent, the walk stops and returns false
     * without loading keyList.
     */
    private boolean validateRegPath(String root, String regpath) {

        for (Map.Entry<String, RegistryKey> entry : WinFunctions.getRootRegistryKeys().entrySet()) {
            if (entry.getKey().equals(root))
                setUserRegKey(entry.getValue());
        }

        // Null here means no root key was selected, so the path counts as missing.
        if(getUserRegKey()==null)
            return false;



        _log.debug(UtilsPack.join(new String[]{"Selected ",getUserRegKey().getName()," ."}));
        // The regex \\\\ matches one literal backslash, the separator in registry paths.
        String [] allKeys = regpath.split("\\\\");

        for(String folder: allKeys) {
            if (getUserRegKey().exists(folder, WindowsOsUtils.getDesiredRegistryAccessMode())) {
                // Opens the segment with the same access mode used for the existence check and
                // makes it the current key for the next segment.
                setUserRegKey(getUserRegKey().openSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode()));
                _log.debug(UtilsPack.join(new String[]{"Selected ",folder," ."}));
            }
            else{
                return false;
            }
        }

        // Only the deepest key's values are loaded; keyName is looked up among these values, not
        // as a subkey.
        keyList = getUserRegKey().values().getEntries();
        return true;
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


    public String getRetrievedValue() {
        return retrievedValue;
    }

    public void setRetrievedValue(String Value) {
        this.retrievedValue = Value;
    }

    public String getParentFolderPath() {
        return parentFolderPath;
    }

    public void setParentFolderPath(String parentFolderPath) {
        this.parentFolderPath = parentFolderPath;
    }

    public CreateRegistryKey.RootRegistryHive getRootHiveName() {
        return rootHiveName;
    }

    public void setRootHiveName(CreateRegistryKey.RootRegistryHive rootHiveName) {
        this.rootHiveName = rootHiveName;
    }

    public RegistryKey getUserRegKey() {
        return userRegKey;
    }

    public void setUserRegKey(RegistryKey userRegKey) {
        this.userRegKey = userRegKey;
    }

    public boolean isKeyFound() {
        return keyFound;
    }

    public void setKeyFound(boolean keyFound) {
        this.keyFound = keyFound;
    }

}
