package com.beldevex.platform.shared.standin.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.executables.TestTest;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.jniwrapper.win32.host.JdkPlatform;
import com.jniwrapper.win32.host.WindowsHost;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Accounts, file permissions, OS details, DSNs and network drives of the Windows host stand-in, through the steps.
 * Map/Disconnect run `net` (stubs/bin/net on PATH).
 */
class WindowsSecurityAndHostJobsTest {
    static final String A = "com.beldevex.platform.shared.executables.actions.";
    static final String USER = "wuser" + ProcessHandle.current().pid();
    static final String ADMIN = "wadmin" + ProcessHandle.current().pid();

    @BeforeAll
    static void accounts() {
        JdkPlatform.prepare();
        WindowsHost.addAccount(USER, "S3cret!", WindowsHost.USERS);
        WindowsHost.addAccount(ADMIN, "Adm1n", WindowsHost.ADMINISTRATORS, WindowsHost.USERS);
    }

    @AfterAll
    static void removeAccounts() {
        WindowsHost.removeAccount(USER);
        WindowsHost.removeAccount(ADMIN);
        WindowsHost.removeAccount("testuser");
    }

    static Result run(String step, String... fields) {
        return AgentStandIn.run(A + step, fields).result;
    }

    @Test
    void authenticateUserAndAdministrativeRights() {
        Run ok = AgentStandIn.run(A + "CheckCredentials", "userName=.\\" + USER, "password=S3cret!");
        assertTrue(ok.result.isResult(), ok.result.getDescription());
        assertEquals(true, ok.out("userAuthenticated"));
        assertEquals("User`s credentials are incorrect", run("CheckCredentials", "userName=" + USER, "password=wrong").getDescription());

        assertEquals("User " + ADMIN + " has 'Administrators' group privileges",
                run("CheckIfAdministratorUser", "userName=" + ADMIN, "password=Adm1n").getDescription());
        assertFalse(run("CheckIfAdministratorUser", "userName=" + USER, "password=S3cret!").isResult());
        assertFalse(run("CheckIfAdministratorUser", "userName=" + ADMIN, "password=S3cret!").isResult());
    }

    @Test
    void permissionsOnFile(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("app.conf"), "x");
        String[] user = {"fileOrFolderPath=" + file, "userName=" + USER, "password=S3cret!"};
        assertTrue(run("CheckFileFolderPermissions", cat(user, "canRead=true", "canExec=true")).isResult());
        assertEquals("Permissions are not granted", run("CheckFileFolderPermissions", cat(user, "canWrite=true")).getDescription());
        assertEquals("File or folder does not exist.", run("CheckFileFolderPermissions",
                "fileOrFolderPath=" + dir.resolve("none"), "userName=" + USER, "password=S3cret!").getDescription());
        assertEquals("User`s credentials are incorrect", run("CheckFileFolderPermissions",
                "fileOrFolderPath=" + file, "userName=" + USER, "password=bad").getDescription());
    }

    static String[] cat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void restartPrivilegesAndTestTestGrantLogonRight() {
        assertEquals("Action run successfully - Restart action is prepared!", run("EnableRestartPrivilegesAction").getDescription());
        String me = WindowsHost.currentUser();
        WindowsHost.set("host.currentUser", "ghost" + USER); // no such account: no privilege
        try {
            assertFalse(run("EnableRestartPrivilegesAction").isResult());
            assertEquals("Agent does not have enough permissions to restart this machine", run("RestartMachineAction").getDescription());
        } finally {
            WindowsHost.set("host.currentUser", me);
        }
        TestTest.main(new String[0]); // no account yet: logged, nothing granted
        WindowsHost.addAccount("testuser", "pw", WindowsHost.USERS);
        TestTest.main(new String[0]);
        assertEquals("SeServiceLogonRight", WindowsHost.get("acct.testuser.rights"));
    }

    @Test
    void windowsOsDetailsComeFromTheHostVersion() {
        WindowsHost.set("os.major", "6");
        WindowsHost.set("os.minor", "1");
        WindowsHost.set("os.productType", "3");
        WindowsHost.set("os.csdVersion", "Service Pack 1");
        WindowsHost.set("os.servicePackMajor", "1");
        try {
            Run r = AgentStandIn.run(A + "os.DetermineWindowsPlatformType");
            assertTrue(r.result.isResult(), r.result.getDescription());
            assertEquals(true, r.out("isWin2k8"));
            assertEquals(false, r.out("isWin7"));
            assertEquals("Service Pack 1", r.out("servicePackString"));
            assertEquals(1, r.out("servicePackNumber"));
        } finally {
            for (String k : new String[]{"os.major", "os.minor", "os.productType", "os.csdVersion", "os.servicePackMajor"}) {
                WindowsHost.set(k, null);
            }
        }
    }

    @Test
    void dsnConnectionOpensItsJdbcUrl(@TempDir Path dir) {
        String dsn = "AcmeDsn" + ProcessHandle.current().pid();
        WindowsHost.addDsn(dsn, "jdbc:h2:file:" + dir.resolve("acme"), "sa", "secret");
        assertEquals("Connection [" + dsn + "] is OK", run("ado.CheckDSNConnection", "DSNname=" + dsn).getDescription());
        Result wrong = run("ado.CheckDSNConnection", "DSNname=" + dsn, "userName=sa", "userPass=wrong");
        assertFalse(wrong.isResult());
        assertTrue(wrong.getDescription().contains("Wrong user name or password"), wrong.getDescription());
        assertEquals("[Microsoft][ODBC Driver Manager] Data source name not found and no default driver specified",
                run("ado.CheckDSNConnection", "DSNname=none" + dsn).getDescription());
    }

    @Test
    void mapNetworkDriveWithUserNameButNoPassword() {
        run("network.DisconnectNetworkDrive", "localDriveLetter=V");
        assertEquals("Action finished successfully. Drive: V: was mapped to \\\\fileserver\\builds",
                run("network.MapNetworkDrive", "localDriveLetter=V", "networkPath=\\\\fileserver\\builds",
                        "userName=CORP\\bob").getDescription());
        assertTrue(run("network.DisconnectNetworkDrive", "localDriveLetter=V").isResult());
    }

    @Test
    void mapAndDisconnectNetworkDrive() {
        run("network.DisconnectNetworkDrive", "localDriveLetter=W");
        assertEquals("Action finished successfully. Drive: W: was mapped to \\\\fileserver\\builds",
                run("network.MapNetworkDrive", "localDriveLetter=W", "networkPath=\\\\fileserver\\builds",
                        "userName=CORP\\bob", "password=pw").getDescription());
        assertTrue(run("network.MapNetworkDrive", "localDriveLetter=W", "networkPath=\\\\other\\share")
                .getDescription().contains("The local device name is already in use."));
        assertTrue(run("network.DisconnectNetworkDrive", "localDriveLetter=W").isResult());
        assertEquals("Cannot disconnect drive:</br>The network connection could not be found.</br>",
                run("network.DisconnectNetworkDrive", "localDriveLetter=W").getDescription());
    }
}
