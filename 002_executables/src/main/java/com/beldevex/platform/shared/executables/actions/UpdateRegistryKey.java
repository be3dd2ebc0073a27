/*
 * Sets one named value in a Windows registry key, and can create the key path and the value when
 * they are missing. execute runs a fixed chain of steps. First it checks the OS. validateRegPath
 * then walks or builds the path and reads the key's entries into keyList. checkKeyExistence looks
 * the name up in that list, and convertUserValueToRegistryValue turns the text input into
 * userValue and userRegKeyType. validateKeyType compares types for an existing value, and
 * checkKeyValue, together with neededToForce, decides whether a write happens. The helpers pass
 * their results through instance fields, not return values, so they must run in this order, and
 * createResult builds the message from the three flags.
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

@ActionDescriptor(name = "Update Windows Registry Key",
        description = "This step updates the specified registry key's value. This step supports Windows systems only.",
        category = "OS.Windows")
public class UpdateRegistryKey extends Action {

    /**
     * Its toString() is matched against the names in WinFunctions.getRootRegistryKeys() to choose
     * the key the path walk starts from.
     */
    @ParameterDescriptor(description = "The registry root hive name.", out = false, nullable = false)
    private CreateRegistryKey.RootRegistryHive rootHiveName;

    /**
     * Backslash-separated; each segment is one subkey level below the root hive.
     */
    @ParameterDescriptor(description = "The path to the folder that the target registry key is in.", nullable = false, out = false)
    private String parentFolderPath;

    @ParameterDescriptor(description = "The registry key whose value needs to be updated.", nullable = false, out = false)
    private String keyName;

    /**
     * Mapped to a RegistryKeyType by WinFunctions.convertUserTypeToRegistryType;
     * convertUserValueToRegistryValue also handles EXPAND_SZ and MULTI_SZ if that mapping yields
     * them.
     */
    @ParameterDescriptor(description = "Type of registry key to retrieve. Valid values are : SZ, BINARY and DWORD.", defaultValueAsString = "SZ", out = false)
    private String keyType = "SZ";

    /**
     * Text form of the value; how it is parsed depends on keyType, as done in
     * convertUserValueToRegistryValue.
     */
    @ParameterDescriptor(description = "The value to update the specified registry key with.", nullable = false)
    private String newKeyValue;

    /**
     * When false, a missing path segment or a missing value makes the step fail instead of being
     * created.
     */
    @ParameterDescriptor(description = "Indicates whether to create the specified registry key if it doesn't exist.", out = false, defaultValueAsString = "True")
    private boolean createIfNotExist = true;

    @ParameterDescriptor(description="Inner variable - valid registry key type as converted from user supplied type", hidden=true)
    private transient RegistryKeyType userRegKeyType = null;

    /**
     * Starts as the root hive and is replaced by each opened or created subkey, ending at the key
     * that holds keyName.
     */
    @ParameterDescriptor(description="Inner variable - valid registry key as converted from user supplied type", hidden=true)
    private transient RegistryKey userRegKey = null;

    /**
     * Filled once, right after the path is resolved; every later check in the run reads this list.
     */
    @ParameterDescriptor(description="Inner variable - When the path will be found valid, this will contain its felds", hidden=true)
    private transient List<RegistryKeyValues.RegistryValueEntry> keyList;

    /**
     * Set when at least one path segment had to be created; it forces the write and changes the
     * result message.
     */
    @ParameterDescriptor(description="Inner variable - mark if the action created folders", hidden=true)
    private boolean neededToForce = false;

    @ParameterDescriptor(description="Inner variable - if key existed before", hidden=true)
    private boolean keyFound = false;

    @ParameterDescriptor(description="Inner variable - if key value equals user input", hidden=true)
    private boolean keyEqualsUserValue = false;

    /**
     * Holds a String for SZ and EXPAND_SZ, a String[] for MULTI_SZ, an Integer for DWORD and a
     * byte[] for BINARY.
     */
    @ParameterDescriptor(description="Inner variable - contains the users value in the correctly converted type before inserting/updating the registry", hidden=true)
    private transient Object userValue = null;

    @ParameterDescriptor(hidden = true, description = "List of supported OSes")
    private String[] oses = {"Windows"};

    private static final long serialVersionUID = 3315212367158026739L;

    @Override
    public Result execute() {

        // The OS check comes before any registry access, so on other systems the step only returns
        // a failed result.
        if (!UtilsPack.filterOS(oses)){
            String osmsg = UtilsPack.join(oses, ", ");
            String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ", osmsg, " OSes only."});
            _log.error(msg);
            return new BooleanResult(false, msg);
        }

        // These flags are instance fields that outlive a run, so they are cleared before the
        // helpers set them again.
        neededToForce = false;
        keyEqualsUserValue = false;
        keyFound = false;

        try {
            _log.debug("Validating registry path");
            // Must run first, because it sets userRegKey and keyList, which every later helper
            // reads.
            if (!validateRegPath(rootHiveName.toString(), parentFolderPath)){
                String msg = UtilsPack.join(new String[]{"The registry key path ", rootHiveName.toString(),  "\\", parentFolderPath, " is missing."});
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            _log.debug("Checking key existence "+keyName);
            // Returns false only when the value is absent and createIfNotExist is false; a found
            // value also sets keyFound.
            if (!checkKeyExistence(keyName)){
                String msg = UtilsPack.join(new String[]{"The key at ", rootHiveName.toString(), "\\", parentFolderPath, " is missing."});
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            _log.debug("Converting user type to native type");
            // Runs before the type check because validateKeyType compares against the
            // userRegKeyType set here. Parse errors, such as non-hex DWORD text, throw and end in
            // the catch below.
            if (!convertUserValueToRegistryValue(newKeyValue, keyType)){
                String msg = "Unable to convert input key value to native registry value type";
                _log.error(msg);
                return new BooleanResult(false, msg);

            }
            _log.debug("Validating user type to native type");
            // Only an existing value is type-checked; a new value takes whatever type the input
            // was converted to.
            if (keyFound && !validateKeyType(keyName, keyType)){
                String msg = UtilsPack.join(new String[]{"The value type ", keyType, " of the key ", keyName, " is invalid or does not match the type of the existing key."});
                _log.error(msg);
                return new BooleanResult(false, msg);
            }

            // Compares the stored value with the converted userValue, not with the raw text.
            if (checkKeyValue(keyName, newKeyValue)){
                keyEqualsUserValue = true;
            }

            // Written whenever the tree was just created or the stored value differs, as in CreateRegistryKey.
            if (neededToForce || !keyEqualsUserValue)
                userRegKey.values().put(keyName, userValue, userRegKeyType);

            userRegKey.close();
        }
        catch(Exception ex){
            // Any exception from registry access or parsing becomes a failed result that carries
            // the exception.
            String msg = "Exception occurred: "+ex.getMessage();
            _log.error(msg,ex);
            return new BooleanResult(false, msg, ex);
        }

        return createResult();
    }

    private Result createResult(){

        StringBuilder sb = new StringBuilder();

        sb.append("Finished successfully: ");
        sb.append("Registry key '");
        sb.append(getKeyName());
        sb.append("' was ");
        // Example: with keyFound true, an equal value and no path created, the message reads
        // "Registry key 'X' was not updated because the value equals the user entered value."; a
        // new value under a newly built path gives "... was created and its registry tree was
        // created."
        if (keyEqualsUserValue)
            sb.append("not ");

        if (keyFound)
            sb.append("updated");
        else
            sb.append("created");

        if (neededToForce)
            sb.append(" and its registry tree was created.");
        else if (keyEqualsUserValue)
            sb.append(" because the value equals the user entered value.");
        else
            sb.append(".");


        String msg = sb.toString();
        _log.debug(msg);

        return new BooleanResult(true, msg);
    }

    private boolean convertUserValueToRegistryValue(String keyValue, String keyType){

        userRegKeyType = WinFunctions.convertUserTypeToRegistryType(keyType);

        if (userRegKeyType == RegistryKeyType.SZ || userRegKeyType == RegistryKeyType.EXPAND_SZ){
            userValue = keyValue;
            return true;
        }

        // Semicolons split the entries, so "a;b;c" becomes three strings.
        if (userRegKeyType == RegistryKeyType.MULTI_SZ){
            userValue = keyValue.split(";");
            return true;
        }

        if (userRegKeyType == RegistryKeyType.DWORD){
            //Values are parsed as hex, with or without a leading "0x"
            if (keyValue.indexOf("0x")>-1)
                keyValue = keyValue.substring(2,keyValue.length());

            // Example: "0x1F" loses its first two characters, and "1F" parses to 31; "FF" parses
            // to 255. Text that is not hex, or that is above 7FFFFFFF, makes parseInt throw
            // NumberFormatException.
            Integer val = Integer.parseInt(keyValue, 16);
            userValue = val;
            return (val<=Integer.MAX_VALUE);
        }

        if (userRegKeyType == RegistryKeyType.BINARY){
            // Hex text, as CreateRegistryKey writes and FindGetRegistryKey reads BINARY data.
            userValue = GeneralUtils.getByteArrayFromHexString(keyValue);
            return true;
        }

        // Any other type from the mapping is rejected, and execute reports it as a conversion
        // failure.
        return false;

    }

    /**
     * Looks up keyName in keyList and compares the stored value with userValue by equals(); a name
     * that is not listed gives false, so a new value is written.
     */
    private boolean checkKeyValue(String keyName, Object keyValue){
        for(RegistryKeyValues.RegistryValueEntry entry : keyList){
            if (entry.getKey().equals(keyName)){
                if (entry.getValue().equals(userValue))
                    return true;
            }
        }
        return false;
    }

    private boolean checkKeyExistence(String keyName){
        // With no entries in the key and creation disabled, the answer is known without scanning.
        if (keyList.size() == 0 && !createIfNotExist)
            return false;

        for(RegistryKeyValues.RegistryValueEntry entry : keyList){
            _log.debug(UtilsPack.join(new String[]{"Key ", entry.getKey().toString(), " exists."}));
            if (entry.getKey().toString().equals(keyName)){
                _log.debug(UtilsPack.join(new String[]{"Key ", keyName ," exists."}));
                keyFound = true;
                return true;
            }
        }
        // Not found: this succeeds only when the value may be created. keyFound stays false, which
        // skips the type check and makes the message say "created".
        if (!createIfNotExist)
            return false;

        return true;
    }

    private boolean validateRegPath(String root, String regpath){
        // The hive is chosen by exact name match; if no key has been selected, the method fails.
        for(Map.Entry<String, RegistryKey> entry : WinFunctions.getRootRegistryKeys().entrySet()){
            if (entry.getKey().equals(root)){
                userRegKey = entry.getValue();
            }
        }

        if (userRegKey == null)
            return false;

        _log.debug(UtilsPack.join(new String[]{"Selected ", userRegKey.getName()," ."}));

        //Find the registry key, or start creating needed keys
        for(String folder : regpath.split("\\\\")){
            // Each segment is resolved relative to the key selected in the previous pass:
            // "Software\Vendor" opens or creates Software under the hive, then Vendor under
            // Software.
            if (userRegKey.exists(folder, WindowsOsUtils.getDesiredRegistryAccessMode())){
                userRegKey = userRegKey.openSubKey(folder, true,  WindowsOsUtils.getDesiredRegistryAccessMode());
                _log.debug(UtilsPack.join(new String[]{"Selected ", folder, " ."}));
            }
            else{
                // A missing segment ends the walk with failure when creation is off; otherwise it
                // is created and neededToForce is recorded.
                if (!createIfNotExist)
                    return false;
                neededToForce = true;
                userRegKey = userRegKey.createSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode());
                _log.debug(UtilsPack.join(new String[]{"Created ", folder, " ."}));
            }
        }
        // Reads the final key's entries once; later checks in this run use this list.
        keyList =  userRegKey.values().getEntries();

        return true;
    }

    /**
     * Finds keyName in keyList and returns true only if its stored type equals the userRegKeyType
     * set during conversion; a name that is not listed counts as a mismatch.
     */
    private boolean validateKeyType(String keyName, String keyType){
        for(RegistryKeyValues.RegistryValueEntry entry : keyList){
            if (entry.getKey().toString().equals(keyName)){
                if (entry.getType().equals(userRegKeyType)){
                    _log.debug("Key type match");
                    return true;
                }
                else{
                    _log.debug("Key type mismatch");
                    return false;
                }
            }
        }
        _log.debug("Key type mismatch");
        return false;
    }

    /**
     * Converts a user registry key type to registry value type.
     *
     * @param keyType
     *            The user specified registry key type. If null is passed - SZ type will be returned.
     * @return Returns the RegistryKeyType that matches the given String.
     */
    public RegistryKeyType getRegistryValueType(String keyType) {
        // If the key type is null return the default value which is
        // RegistryKeyType.SZ.
        if (keyType == null) {
            return RegistryKeyType.SZ;
        }

        // The match against the key names of WinFunctions.getKeyTypes() is exact and
        // case-sensitive.
        for (Map.Entry<String, RegistryKeyType> entry : WinFunctions.getKeyTypes().entrySet()) {
            if (entry.getKey().equals(keyType)) {
                return entry.getValue();
            }
        }

        // If the user didn't supply a valid key type, return RegistryKeyType.SZ.
        return RegistryKeyType.SZ;
    }

    public String getKeyName() {
        return keyName;
    }

    public boolean isCreateIfNotExist() {
        return createIfNotExist;
    }

    public void setCreateIfNotExist(boolean createIfNotExist) {
        this.createIfNotExist = createIfNotExist;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getNewKeyValue() {
        return newKeyValue;
    }

    public void setNewKeyValue(String newKeyValue) {
        this.newKeyValue = newKeyValue;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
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

    public RegistryKeyType getUserRegKeyType() {
        return userRegKeyType;
    }

    public void setUserRegKeyType(RegistryKeyType userRegKeyType) {
        this.userRegKeyType = userRegKeyType;
    }

    public RegistryKey getUserRegKey() {
        return userRegKey;
    }

    public void setUserRegKey(RegistryKey userRegKey) {
        this.userRegKey = userRegKey;
    }
    public boolean isNeededToForce() {
        return neededToForce;
    }
    public void setNeededToForce(boolean neededToForce) {
        this.neededToForce = neededToForce;
    }
}
