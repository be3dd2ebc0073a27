package com.beldevex.platform.shared.standin.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.beldevex.platform.shared.util.linux.LinuxFunctions;
import com.jniwrapper.AnsiString;
import com.jniwrapper.LongInt;

/**
 * The Linux security steps that call libc/libcrypt through the native-call stand-in (JNA). Needs root: two users
 * are created with useradd/chpasswd before and removed after; every test leaves the effective uid/gid at 0.
 */
class LinuxSecurityStepsTest {
    private static final String P = "com.beldevex.platform.shared.executables.actions.";
    private static final String USER = "jnitest" + ProcessHandle.current().pid() % 100000;
    private static final String ROOT_GROUP_USER = USER + "r";
    private static final String PW = "Pa55:w0rd!";

    @TempDir
    static Path dir;

    @BeforeAll
    static void createUsers() throws Exception {
        Assumptions.assumeTrue(System.getProperty("os.name").startsWith("Linux") && "root".equals(System.getProperty("user.name")),
                "needs Linux and root");
        sh("useradd", "-M", "-s", "/bin/sh", USER);
        sh("useradd", "-M", "-s", "/bin/sh", "-g", "0", ROOT_GROUP_USER);
        shIn(USER + ":" + PW + "\n" + ROOT_GROUP_USER + ":" + PW + "\n", "chpasswd");
    }

    @AfterAll
    static void removeUsers() throws Exception {
        if ("root".equals(System.getProperty("user.name"))) {
            restoreIds();
            sh("userdel", USER);
            sh("userdel", ROOT_GROUP_USER);
        }
    }

    private static void sh(String... cmd) throws Exception {
        shIn(null, cmd);
    }

    private static void shIn(String input, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (input != null) {
            p.getOutputStream().write(input.getBytes());
        }
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0, String.join(" ", cmd) + ": " + out);
    }

    private static void restoreIds() {
        LinuxFunctions.setEUid(new LongInt(0));
        LinuxFunctions.setEGid(new LongInt(0));
    }

    private static void assertIdsAreRoot() {
        assertEquals(0L, LinuxFunctions.getCurrentProcessEUid().getEffective_uid().getValue());
        assertEquals(0L, LinuxFunctions.getCurrentProcessEGid().getEffective_gid().getValue());
    }

    private static Run run(boolean expected, String description, String step, String... fields) {
        Run run = AgentStandIn.run(P + step, fields);
        assertEquals(expected, run.result.isResult(), step + ": " + run.result.getDescription());
        assertEquals(description, run.result.getDescription());
        return run;
    }

    @Test
    void authenticateUser() {
        assertEquals(true, run(true, "User credentials are correct", "CheckCredentials", "userName=" + USER, "password=" + PW)
                .out("userAuthenticated"));
        run(false, "User`s credentials are incorrect", "CheckCredentials", "userName=" + USER, "password=wrong");
        run(false, "User`s credentials are incorrect", "CheckCredentials", "userName=" + USER + "x", "password=" + PW);
    }

    @Test
    void checkUserPermissionsOnFile() throws Exception {
        Path file = Files.writeString(dir.resolve("data.txt"), "x");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
        String path = "fileOrFolderPath=" + file;
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        run(true, "Permissions are granted", "CheckFileFolderPermissions", path, "userName=" + USER, "password=" + PW, "canRead=true");
        Path secret = Files.writeString(dir.resolve("secret.txt"), "x");
        Files.setPosixFilePermissions(secret, PosixFilePermissions.fromString("rw-------"));
        run(false, "Permissions are not granted", "CheckFileFolderPermissions", "fileOrFolderPath=" + secret, "userName=" + USER,
                "password=" + PW, "canRead=true");
        run(false, "Permissions are not granted", "CheckFileFolderPermissions", path, "userName=" + USER, "password=" + PW,
                "canRead=true", "canExec=true");
        run(false, "File or folder does not exist.", "CheckFileFolderPermissions", path + ".none", "userName=" + USER,
                "password=" + PW, "canRead=true");
        run(false, "User credentials are incorrect", "CheckFileFolderPermissions", path, "userName=" + USER, "password=bad",
                "canRead=true");
    }

    @Test
    void runProcessAsUser() throws Exception {
        Path out = dir.resolve("out.txt");
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        try {
            Run run = run(true, "Process invocation was completed successfully.", "RunProcessAsUser", "executablePath=/usr/bin/whoami",
                    "workDirectory=" + dir, "userName=" + USER, "userPassword=" + PW, "stdOutFilePath=" + out);
            assertEquals(0L, run.out("returnValue"));
            assertEquals(USER, Files.readString(out).trim());
            assertIdsAreRoot();
            Path script = Files.writeString(dir.resolve("id.sh"), "#!/bin/sh\nid -u\n");
            Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
            run(true, "Process invocation was completed successfully.", "RunProcessAsUser", "executablePath=" + script,
                    "workDirectory=" + dir, "userName=" + USER, "userPassword=" + PW, "stdOutFilePath=" + out);
            assertEquals(LinuxFunctions.getpwnam(new AnsiString(USER)).getPw_uid().getValue() + "", Files.readString(out).trim());
            run(false, "User credentials are incorrect", "RunProcessAsUser", "executablePath=/usr/bin/whoami",
                    "workDirectory=" + dir, "userName=" + USER, "userPassword=bad");
            run(false, "Path to the executable is invalid", "RunProcessAsUser", "executablePath=" + dir.resolve("none"),
                    "workDirectory=" + dir, "userName=" + USER, "userPassword=" + PW);
        } finally {
            restoreIds();
        }
    }

    @Test
    void checkIfUserHasRootCredentials() {
        run(true, "User has root group privileges", "CheckIfRootUser", "userName=" + ROOT_GROUP_USER, "password=" + PW);
        run(false, "User is missing root group privileges", "CheckIfRootUser", "userName=" + USER, "password=" + PW);
        run(false, "User credentials are incorrect", "CheckIfRootUser", "userName=" + USER, "password=bad");
    }

    @Test
    void checkIfAgentHasRootPermissions() {
        assertEquals(0L, run(true, "Process has root group privileges", "CheckIfRootCurrentProcess").out("gid"));
        try {
            assertTrue(LinuxFunctions.setEGid(new LongInt(4242)));
            assertEquals(4242L, run(false, "Process is missing root group privileges", "CheckIfRootCurrentProcess").out("gid"));
        } finally {
            restoreIds();
        }
        assertIdsAreRoot();
    }
}
