/*
 * Opens a registry key by starting at a root hive key and walking a backslash-separated path one
 * subkey at a time. It then answers whether that key holds a value with a given name. The factory
 * methods return null instead of a finder when the hive is not among WinFunctions' root keys or
 * when any path segment does not exist. Each step uses the access mode from WindowsOsUtils, so the
 * view chosen there applies to the whole walk.
 */
package com.beldevex.platform.shared.util.windows;

import com.google.common.base.Preconditions;
import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.registry.RegistryKeyValues;
import com.beldevex.platform.shared.util.windows.enums.RootRegistryHive;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegKeyFinder {

    private final static Logger _log = LoggerFactory.getLogger(RegKeyFinder.class);
    private final RegistryKey regKey;

    public RegistryKey getRegKey() {
        return regKey;
    }

    private RegKeyFinder(RegistryKey regKey) {
        this.regKey = regKey;
    }

    /**
     * Opens each subkey with the same flag that the readOnly overload passes when readOnly is
     * false.
     */
    public static RegKeyFinder createRegKeyFinder(RootRegistryHive root, String regpath) {
        RegistryKey regKey = buildRegKeyPath(root, regpath);

        if (regKey == null) {
            return null;
        }

        return new RegKeyFinder(regKey);
    }

    /**
     * readOnly chooses the flag passed to openSubKey at every step. It is unboxed there, so it
     * must not be null once the root hive is found.
     */
    public static RegKeyFinder createRegKeyFinder(RootRegistryHive root, String regpath, Boolean readOnly) {
        RegistryKey regKey = buildRegKeyPath(root, regpath, readOnly);

        if (regKey == null) {
            return null;
        }

        return new RegKeyFinder(regKey);
    }

    private static RegistryKey buildRegKeyPath(RootRegistryHive root, String regpath) {
        Preconditions.checkNotNull(root, "root");
        Preconditions.checkNotNull(regpath, "regpath");

        RegistryKey regKeyToBuild = null;
        // A linear scan that matches each map key against root.toString(); the first match wins,
        // and no match leaves null so the method returns null.
        for (Map.Entry<String, RegistryKey> entry : WinFunctions.getRootRegistryKeys().entrySet()) {
            if (entry.getKey().equals(root.toString())) {
                regKeyToBuild = entry.getValue();
                break;
            }
        }

        if (regKeyToBuild != null) {
            _log.debug(String.format("The root key path is : %s .", regKeyToBuild.getName()));

            // The pattern matches one backslash, so a path such as SOFTWARE\Vendor\App is walked
            // as SOFTWARE, then Vendor, then App.
            for (String folder : regpath.split("\\\\")) {
                // A missing segment ends the walk with null, so a partly built key is never
                // returned.
                if (!regKeyToBuild.exists(folder, WindowsOsUtils.getDesiredRegistryAccessMode())) {
                    regKeyToBuild = null;
                    break;
                }

                // Each opened subkey becomes the parent for the next segment.
                regKeyToBuild = regKeyToBuild.openSubKey(folder, true,
                    WindowsOsUtils.getDesiredRegistryAccessMode());
                _log.debug(String.format("Current reg key path that had built : %s .", regKeyToBuild.getName()));
            }
        }


        return regKeyToBuild;
    }

    private static RegistryKey buildRegKeyPath(RootRegistryHive root, String regpath, Boolean readOnly) {
        Preconditions.checkNotNull(root, "root");
        Preconditions.checkNotNull(regpath, "regpath");

        RegistryKey regKeyToBuild = null;
        for (Map.Entry<String, RegistryKey> entry : WinFunctions.getRootRegistryKeys().entrySet()) {
            if (entry.getKey().equals(root.toString())) {
                regKeyToBuild = entry.getValue();
                break;
            }
        }

        if (regKeyToBuild != null) {
            _log.debug(String.format("The root key path is : %s .", regKeyToBuild.getName()));

            for (String folder : regpath.split("\\\\")) {
                if (!regKeyToBuild.exists(folder, WindowsOsUtils.getDesiredRegistryAccessMode())) {
                    regKeyToBuild = null;
                    break;
                }

                // true opens the subkey with the false flag and false with the true flag, the same
                // flag the other overload always uses.
                if (readOnly) {
                    _log.debug(String.format("buildRegKeyPath: readOnly == true"));
                    regKeyToBuild = regKeyToBuild.openSubKey(folder, false,
                        WindowsOsUtils.getDesiredRegistryAccessMode());
                } else {
                    _log.debug(String.format("buildRegKeyPath: readOnly == false"));
                    regKeyToBuild = regKeyToBuild.openSubKey(folder, true,
                        WindowsOsUtils.getDesiredRegistryAccessMode());
                }

                _log.debug(String.format("Current reg key path that had built : %s .", regKeyToBuild.getName()));

            }
        }

        return regKeyToBuild;
    }

    /**
     * Compares each value entry's name with keyName using equals, so the match is case-sensitive.
     * Entries of other types are logged and skipped, and an empty value list gives false.
     */
    public boolean findKey(String keyName) {
        Preconditions.checkNotNull(keyName, "keyName");

        List<?> entryList = regKey.values().getEntries();
        boolean isKeyExist = false;
        for (Object entry : entryList) {
            if (!(entry instanceof RegistryKeyValues.RegistryValueEntry)) {
                _log.warn(String.format("The following object , %s , isn't a valid Registry Value Entry ",
                    entry.toString()));
                continue;
            }

            RegistryKeyValues.RegistryValueEntry regEntry = (RegistryKeyValues.RegistryValueEntry) entry;
            _log.debug(String.format("Checking key : %s .", regEntry.getKey().toString()));
            if (regEntry.getKey().toString().equals(keyName)) {
                _log.debug(String.format("Key: %s : exists.", keyName));
                isKeyExist = true;
                break;
            }
        }

        return isKeyExist;
    }

}
