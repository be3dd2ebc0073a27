package com.beldevex.platform.shared.standin.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.jniwrapper.win32.host.JdkPlatform;
import com.jniwrapper.win32.registry.RegistryKey;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The registry steps, chained as a flow would, on the Windows host stand-in's registry. */
class WindowsRegistryJobsTest {
    static final String A = "com.beldevex.platform.shared.executables.actions.";
    static final String FOLDER = "SOFTWARE\\Acme" + ProcessHandle.current().pid();

    @BeforeAll
    static void prepare() {
        JdkPlatform.prepare();
    }

    static Result run(String step, String... fields) {
        return AgentStandIn.run(A + step, fields).result;
    }

    static void ok(Result r, String description) {
        assertTrue(r.isResult(), r.getDescription());
        assertEquals(description, r.getDescription());
    }

    @Test
    void createGetUpdateDeleteKeysAndFolder() {
        String app = "parentFolderPath=" + FOLDER + "\\App";
        ok(run("CreateRegistryKey", app, "newKeyName=Port", "newKeyValue=1F90", "newKeyType=DWORD",
                "shouldCreateParentFolderPath=true"),
                "Finished successfully: Registry key 'Port' was created and its registry tree was created.");
        // Create keeps the DWORD as a Long, so the same value again is found equal
        ok(run("CreateRegistryKey", app, "newKeyName=Port", "newKeyValue=0x1F90", "newKeyType=DWORD"),
                "Finished successfully: Registry key 'Port' was not updated because the value equals the user entered value.");
        assertFalse(run("CreateRegistryKey", app, "newKeyName=Port", "newKeyValue=1", "ifExistsActionMode=FAIL_IF_EXIST").isResult());

        AgentStandIn.Run get = AgentStandIn.run(A + "FindGetRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE",
                "parentFolderPath=" + FOLDER.toLowerCase() + "\\app", "keyName=Port", "expectedValue=8080");
        assertTrue(get.result.isResult(), get.result.getDescription());
        assertEquals("8080", get.out("retrievedValue"));

        String upd = "parentFolderPath=" + FOLDER + "\\App";
        ok(run("UpdateRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", upd, "keyName=Port", "keyType=DWORD", "newKeyValue=1F91"),
                "Finished successfully: Registry key 'Port' was updated.");
        // Update stores an Integer and compares with an Integer
        ok(run("UpdateRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", upd, "keyName=Port", "keyType=DWORD", "newKeyValue=1F91"),
                "Finished successfully: Registry key 'Port' was not updated because the value equals the user entered value.");
        assertFalse(run("UpdateRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", upd, "keyName=Port", "keyType=SZ",
                "newKeyValue=x").isResult(), "a type that does not match the stored one");
        ok(run("UpdateRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", upd, "keyName=Blob", "keyType=BINARY", "newKeyValue=cafe"),
                "Finished successfully: Registry key 'Blob' was created.");
        assertEquals("CAFE", AgentStandIn.run(A + "FindGetRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", upd,
                "keyName=Blob", "keyType=BINARY").out("retrievedValue"), "BINARY text is hex");

        String chk = "registry.RegistryCheckIfFileOrKeyExistAction";
        assertTrue(run(chk, "folderPath=" + FOLDER + "\\App", "keyName=Port").isResult());
        assertFalse(run(chk, "folderPath=" + FOLDER + "\\App", "keyName=Host").isResult());
        ok(run("UpdateRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", "parentFolderPath=" + FOLDER + "\\New", "keyName=Host",
                "newKeyValue=h1"), "Finished successfully: Registry key 'Host' was created and its registry tree was created.");
        assertTrue(run(chk, "folderPath=" + FOLDER + "\\New", "keyName=Host").isResult(), "the value in the new folder");

        ok(run("DeleteRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", "folderPath=" + FOLDER + "\\App", "keyName=Port",
                "keyType=DWORD"), "Finished successfully: Key Port in HKEY_LOCAL_MACHINE\\" + FOLDER + "\\App was deleted.");
        Result again = run("DeleteRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", "folderPath=" + FOLDER + "\\App",
                "keyName=Port", "failIfNotExist=true");
        assertEquals("The key at HKEY_LOCAL_MACHINE\\" + FOLDER + "\\App is missing.", again.getDescription());
        // the harmless mistake: the folder is looked for under another hive
        Result wrongHive = run("DeleteRegistryFolder", "rootHiveName=HKEY_CURRENT_CONFIG", "folderPath=" + FOLDER);
        assertEquals("The registry key path HKEY_CURRENT_CONFIG\\" + FOLDER + " is missing.", wrongHive.getDescription());

        ok(run("DeleteRegistryFolder", "rootHiveName=HKEY_LOCAL_MACHINE", "folderPath=" + FOLDER),
                "Finished successfully: Folder " + FOLDER.substring(9) + " was deleted.");
        assertTrue(run(chk, "folderPath=" + FOLDER + "\\App", "shouldExist=false").isResult());
    }

    @Test
    void restoreBringsBackWhatSaveSaw(@TempDir Path dir) throws Exception {
        String kept = "parentFolderPath=" + FOLDER + "Kept";
        String saved = "directoryName=" + dir.resolve("reg");
        assertTrue(run("CreateRegistryKey", kept, "newKeyName=Port", "newKeyValue=80", "shouldCreateParentFolderPath=true").isResult());
        assertTrue(run("CreateRegistryKey", kept, "newKeyName=Host", "newKeyValue=h1").isResult());
        ok(run("registry.RegistrySave", saved), "'Save Registry' action finished successfully.");
        assertTrue(run("UpdateRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", kept, "keyName=Port", "newKeyValue=81").isResult());
        assertTrue(run("DeleteRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", "folderPath=" + FOLDER + "Kept", "keyName=Host").isResult());
        ok(run("registry.RegistryRestore", saved), "'Restore Registry' action finished successfully.");
        assertEquals("80", AgentStandIn.run(A + "FindGetRegistryKey", "rootHiveName=HKEY_LOCAL_MACHINE", kept, "keyName=Port")
                .out("retrievedValue"));
        assertTrue(run("registry.RegistryCheckIfFileOrKeyExistAction", "folderPath=" + FOLDER + "Kept", "keyName=Host").isResult());
        assertTrue(run("DeleteRegistryFolder", "rootHiveName=HKEY_LOCAL_MACHINE", "folderPath=" + FOLDER + "Kept").isResult());
        // the harmless mistake: a file in the directory that no save wrote
        Files.writeString(dir.resolve("HKEY_USERS"), "not a hive");
        assertEquals("'Restore Registry' action failed: RegRestoreKeyW failed on HKEY_USERS: The configuration registry "
                + "database is corrupt.", run("registry.RegistryRestore", "directoryName=" + dir).getDescription());
    }

    @Test
    void updateEnvironmentVariableWritesTheMachineEnvironment() {
        String name = "ACME_HOME_" + ProcessHandle.current().pid();
        ok(run("UpdateEnviromentVariable", "variableName=" + name, "variableValue=C:\\acme"),
                "Finished successfully: Environment variable '" + name + "' was created with the value C:\\acme");
        ok(run("UpdateEnviromentVariable", "variableName=" + name.toLowerCase(), "variableValue=D:\\acme"),
                "Finished successfully: Environment variable '" + name.toLowerCase() + "' was updated to D:\\acme");
        RegistryKey env = RegistryKey.LOCAL_MACHINE.openSubKey("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment");
        assertEquals("D:\\acme", env.values().get(name));
        assertFalse(run("UpdateEnviromentVariable", "variableName=NO_SUCH_VAR_" + name, "variableValue=x",
                "createIfNotExists=false").isResult());
    }
}
