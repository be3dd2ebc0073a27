package com.beldevex.platform.shared.standin.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.beldevex.platform.shared.util.linux.GeneralLinuxUtils;
import com.beldevex.platform.shared.util.linux.LinuxFunctions;
import com.beldevex.platform.shared.util.linux.struct.Passwd;
import com.beldevex.platform.shared.util.linux.struct.User;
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
        assertEquals(true, run(true, "Permissions are granted", "CheckFileFolderPermissions", path, "userName=" + USER, "password=" + PW,
                "canRead=true").out("hasPermission"));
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
    void runCommandAsUserAndGroup() throws Exception {
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        Passwd pw = LinuxFunctions.getpwnam(new AnsiString(USER));
        LongInt uid = new LongInt(pw.getPw_uid().getValue());
        LongInt gid = new LongInt(pw.getPw_gid().getValue());
        String out = Files.writeString(dir.resolve("run.out"), "").toString();
        String err = Files.writeString(dir.resolve("run.err"), "").toString();
        Files.setPosixFilePermissions(Path.of(out), PosixFilePermissions.fromString("rw-rw-rw-"));
        Files.setPosixFilePermissions(Path.of(err), PosixFilePermissions.fromString("rw-rw-rw-"));
        try {
            assertEquals(0, LinuxFunctions.runProcAsUser(uid, gid, "/usr/bin/id", new String[] {"-g"}, null, err, out));
            assertEquals(gid.getValue() + "\n", Files.readString(Path.of(out)));
            assertIdsAreRoot();
            assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> LinuxFunctions.runProcAsUser(uid, gid, "/usr/bin/seq", new String[] {"20000"}, null, err, out)));
            assertTrue(Files.readString(Path.of(out)).endsWith("\n19999\n20000\n"));
            assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> GeneralLinuxUtils.runProc("/usr/bin/seq 20000", null, null, err, out)));
            assertTrue(Files.readString(Path.of(out)).endsWith("\n19999\n20000\n"));
        } finally {
            restoreIds();
        }
        assertEquals(0L, new User(USER, "root").getGid().getValue());
        assertEquals(0L, new User((int) uid.getValue(), "root").getGid().getValue());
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
