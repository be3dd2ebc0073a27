package com.beldevex.platform.shared.standin.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import com.jniwrapper.win32.host.JdkPlatform;
import com.jniwrapper.win32.host.WindowsHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process steps on the Windows path: the stand-in's processes are this machine's, and only processes this test
 * started (a copy of sleep under a name of its own) are looked for and killed. Run Windows Process goes through
 * `cmd /c` (the cmd stand-in on PATH).
 */
class WindowsProcessJobsTest {
    static final String A = "com.beldevex.platform.shared.executables.actions.";
    @TempDir
    static Path dir;
    static String name;
    final List<Process> started = new ArrayList<Process>();

    @BeforeAll
    static void sleeper() throws Exception {
        JdkPlatform.prepare();
        name = "wsd" + ProcessHandle.current().pid() + "sleep";
        Path exe = Files.copy(Paths.get("/bin/sleep"), dir.resolve(name));
        exe.toFile().setExecutable(true);
    }

    @BeforeEach
    void startTwo() throws Exception {
        for (int i = 0; i < 2; i++) {
            started.add(new ProcessBuilder(dir.resolve(name).toString(), "300").start());
        }
    }

    @AfterEach
    void stopAll() {
        started.forEach(Process::destroyForcibly);
    }

    static Result run(String step, String... fields) {
        return AgentStandIn.run(A + step, fields).result;
    }

    static boolean gone(Process p) throws InterruptedException {
        return p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    void findKillAndWaitForProcesses() throws Exception {
        Process p1 = started.get(0);
        Process p2 = started.get(1);
        Result found = run("CheckIfProcessIsRunning", "processName=" + name);
        assertTrue(found.isResult(), found.getDescription());
        assertTrue(found.getDescription().contains(p1.pid() + " : " + name), found.getDescription());

        assertEquals("Action succeeded: Process " + p1.pid() + " was killed.", run("process.KillProcessByPID", "pid=" + p1.pid()).getDescription());
        assertTrue(gone(p1));
        assertEquals("Matching process was not found. Action failed.",
                run("process.KillProcessByPID", "pid=" + p1.pid(), "failIfNotExist=true").getDescription());

        String owner = ProcessHandle.current().info().user().orElse("root");
        assertEquals("Matching processes were not found. Action finished successfully.",
                run("process.KillProcessByNameAndUser", "processName=" + name, "userName=someoneelse").getDescription());
        assertFalse(p2.waitFor(200, java.util.concurrent.TimeUnit.MILLISECONDS));
        Result killed = run("process.KillProcessByNameAndUser", "processName=" + name, "userName=" + owner);
        assertTrue(killed.getDescription().contains(p2.pid() + " : " + name), killed.getDescription());
        assertTrue(gone(p2));

        assertTrue(run("WaitForProcess", "processNames=" + name, "shouldBeRunning=false", "totalTimeToWaitForTheProcess=5",
                "timeUnitForTheTotalTimeToWaitForTheProcess=SECONDS", "timeToWaitBetweenRetries=1").isResult());
        assertFalse(run("CheckIfProcessIsRunning", "processName=" + name).isResult());
    }

    @Test
    void deprecatedKillProcessByImageName() throws Exception {
        started.get(1).destroyForcibly().waitFor();
        assertEquals("Finished successfully: Process " + name + " was found and terminated with exit code 1.",
                run("KillProcess", "processName=" + name, "timeout=1").getDescription());
        assertTrue(gone(started.get(0)));
        Result missing = run("KillProcess", "processName=" + name, "timeout=1");
        assertEquals("The process " + name + " is missing.", missing.getDescription());
        assertFalse(missing.isResult());
    }

    @Test
    void runWindowsProcessAndRunAsUser() throws Exception {
        Path out = dir.resolve("out.txt");
        Run r = AgentStandIn.run(A + "RunWindowsProcess", "executablePath=/bin/sh", "workDirectory=" + dir,
                "executableArguments=-c,echo hello; exit 3", "stdOutFilePath=" + out);
        assertEquals(3L, r.out("returnValue"));
        assertEquals("hello", Files.readString(out).trim());

        String user = "runas" + ProcessHandle.current().pid();
        WindowsHost.addAccount(user, "Pw1", WindowsHost.USERS);
        try {
            Path asOut = dir.resolve("as.txt");
            Result as = run("RunProcessAsUser", "executablePath=/bin/sh", "workDirectory=" + dir, "userName=.\\" + user,
                    "userPassword=Pw1", "executableArguments=-c,echo as-user", "stdOutFilePath=" + asOut, "expectedReturnValue=0");
            assertTrue(as.isResult(), as.getDescription());
            assertEquals("as-user", Files.readString(asOut).trim());
            as = run("RunProcessAsUser", "executablePath=/bin/sh", "workDirectory=" + dir, "userName=" + user,
                    "userPassword=bad", "executableArguments=-c,true");
            assertEquals("Failed to launch RunAs Server properly. Logon failure: unknown user name or bad password for user .\\" + user,
                    as.getDescription());
        } finally {
            WindowsHost.removeAccount(user);
        }
    }
}
