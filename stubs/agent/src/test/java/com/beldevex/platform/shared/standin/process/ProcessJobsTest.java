package com.beldevex.platform.shared.standin.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Command-line, process, kill and wait steps on the Linux path; only processes this test starts are targeted. */
class ProcessJobsTest {
    static final String PKG = "com.beldevex.platform.shared.executables.actions.";
    @TempDir static Path dir;
    static final List<Process> started = new ArrayList<>();
    static boolean madeTmp;

    @BeforeAll
    static void scriptFolder() {
        madeTmp = new File("tmp").mkdir(); // the ps/kill helpers write their scripts to ./tmp
    }

    @AfterAll
    static void cleanUp() {
        started.forEach(Process::destroyForcibly);
        if (madeTmp) {
            new File("tmp").delete();
        }
    }

    static Run run(String cls, String... fields) {
        return AgentStandIn.run(PKG + cls, fields);
    }

    static void ok(Run r) {
        assertTrue(r.result.isResult(), r.result.getDescription());
    }

    static void fails(Run r, String text) {
        assertFalse(r.result.isResult(), r.result.getDescription());
        assertTrue(r.result.getDescription().contains(text), r.result.getDescription());
    }

    /** Starts a copy of sleep under a name no other process has, so the name-based steps can only touch it. */
    static Process victim(String tag) throws IOException {
        String name = "hp" + tag + Long.toString(ProcessHandle.current().pid() % 100000, 36);
        Path exe = Files.copy(Path.of("/bin/sleep"), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        Process p = new ProcessBuilder(exe.toString(), "300").start();
        started.add(p);
        return p;
    }

    static String name(Process p) {
        return new File(p.info().command().orElseThrow()).getName();
    }

    @Test
    void runCommandLineBothVersions() {
        Run r = run("exec.RunCommandLine", "commandLineString=echo out; echo err >&2; exit 3", "expectedReturnValue=3");
        ok(r);
        assertEquals(3, r.out("returnValue"));
        assertEquals("out", ((String) r.out("stdOutOutput")).trim());
        assertEquals("err", ((String) r.out("stdErrOutput")).trim());
        fails(run("exec.RunCommandLine", "commandLineString=/no/such/program", "expectedReturnValue=0"),
                "Return value: 127. Return value is not equal to expected 0");
        r = run("exec.RunCommandLine", "commandLineString=exec sleep 5", "timeOutDuration=1");
        assertEquals(true, r.out("exceedTimeOut"), r.result.getDescription());
        fails(r, "Execution stopped due to timeout duration (1 seconds)");

        r = run("RunCommandLine", "commandLine=echo $GREETING", "workDirectory=" + dir, "enviromentVariablesNames=GREETING",
                "enviromentVariablesValues=hello", "expectedReturnValues=0,1");
        ok(r);
        assertEquals("hello", ((String) r.out("stdOutOutput")).trim());
        String var = "HP_VAR" + ProcessHandle.current().pid();
        ok(run("UpdateEnviromentVariable", "variableName=" + var, "variableValue=set"));
        assertEquals("set", ((String) run("RunCommandLine", "commandLine=echo $" + var, "workDirectory=" + dir).out("stdOutOutput")).trim());
        fails(run("RunCommandLine", "commandLine=echo", "workDirectory=" + dir.resolve("none")), "does not exist");
        fails(run("RunCommandLine", "commandLine=exit 4", "workDirectory=" + dir, "expectedReturnValues=0,1"),
                "Return value is not part of expected success return codes [0, 1]");
    }

    @Test
    void runProcessPassesArgumentsAsGiven() {
        Run r = run("RunProcess", "executablePath=/bin/echo", "executableArguments=a  b,c", "workDirectory=" + dir);
        ok(r);
        assertEquals("a  b c", ((String) r.out("stdOutOutput")).trim());
        fails(run("RunProcess", "executablePath=" + dir.resolve("missing"), "workDirectory=" + dir), "Could not start the executable");
        fails(run("RunProcess", "executablePath=/bin/sleep", "executableArguments=5", "workDirectory=" + dir, "timeOutDuration=1"),
                "Timeout expired.");
    }

    @Test
    void checkAndWaitForAProcess() throws IOException {
        String name = name(victim("w"));
        Run r = run("CheckIfProcessIsRunning", "processName=" + name.toUpperCase());
        ok(r);
        assertTrue(r.result.getDescription().contains(name), r.result.getDescription());
        fails(run("CheckIfProcessIsRunning", "processName=" + name, "shouldBeRunnning=false"), "The following process was found");
        fails(run("CheckIfProcessIsRunning", "processName=" + name + "x"), "Matching process was not found. Action failed.");
        ok(run("CheckIfProcessIsRunning", "processName=" + name.substring(0, 4) + ".*", "isRegularExpression=true"));
        ok(run("CheckIfProcessIsRunning", "processName=" + name.substring(0, 2).toUpperCase() + "\\S" + name.substring(3), "isRegularExpression=true"));

        String[] wait = {"timeUnitForTheTotalTimeToWaitForTheProcess=SECONDS", "totalTimeToWaitForTheProcess=3", "timeToWaitBetweenRetries=1"};
        ok(run("WaitForProcess", cat(wait, "processNames=" + name)));
        fails(run("WaitForProcess", cat(wait, "processNames=" + name + "x," + name)), "were not found after 3 SECONDS");
        ok(run("WaitForProcess", cat(wait, "processNames=" + name + "x," + name, "processesLookupPolicy=AT_LEAST_ONE")));
        fails(run("WaitForProcess", cat(wait, "processNames=" + name + "x", "timeUnitToWaitBetweenRetries=<null>")), "were not found after 3 SECONDS");
    }

    static String[] cat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void killByPid() throws Exception {
        Process p = victim("p");
        Run r = run("process.KillProcessByPID", "pid=" + p.pid());
        ok(r);
        assertEquals("Action succeeded: Process " + p.pid() + " was killed.", r.result.getDescription());
        assertFalse(p.isAlive());
        fails(run("process.KillProcessByPID", "pid=" + p.pid(), "failIfNotExist=true"), "Matching process was not found. Action failed.");
        ok(run("process.KillProcessByPID", "pid=" + p.pid()));
        fails(run("process.KillProcessByPID", "pid=abc"), "For input string: \"abc\"");
        fails(run("process.KillProcessByPID", "pid=-4"), "Process ID must be a number greater than 0");
    }

    @Test
    void killByNameAndUser() throws Exception {
        Process p = victim("n");
        String name = name(p);
        fails(run("process.KillProcessByNameAndUser", "processName=" + name, "userName=nobody", "failIfNoMatchesAreFound=true"),
                "Matching processes were not found. Action failed.");
        assertTrue(p.isAlive());
        Run r = run("process.KillProcessByNameAndUser", "processName=" + name, "userName=" + System.getProperty("user.name"));
        ok(r);
        assertTrue(r.result.getDescription().contains(p.pid() + " : " + name), r.result.getDescription());
        assertFalse(p.isAlive());
    }

    @Test
    void killDeprecated() throws Exception {
        Process p = victim("d");
        String name = name(p);
        Run r = run("KillProcess", "processName=" + name, "timeout=1");
        ok(r);
        assertEquals("Finished successfully: Process " + name + " was found and terminated ", r.result.getDescription());
        assertFalse(p.isAlive());
        fails(run("KillProcess", "processName=" + name), "The process " + name + " is missing.");
        ok(run("KillProcess", "processName=" + name, "failIfNotExist=false"));
    }
}
