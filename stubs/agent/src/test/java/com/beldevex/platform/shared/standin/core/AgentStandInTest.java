package com.beldevex.platform.shared.standin.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.ActionExecutionState;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.checks.ComparisonOp;
import com.beldevex.platform.shared.standin.AgentStandIn;

/** The start command itself, the text conversions the jobs rest on, and the base classes' failure paths. */
class AgentStandInTest {
    private static final String P = "com.beldevex.platform.shared.executables.actions.";

    /** Runs the stand-in's main in a JVM of its own, as the README's start command does. */
    private static List<String> start(int expectedExit, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-exports", "java.base/sun.nio.cs=ALL-UNNAMED", "--add-exports", "jdk.charsets/sun.nio.cs.ext=ALL-UNNAMED",
                "--add-exports", "java.base/sun.net=ALL-UNNAMED",
                "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.jaxp=ALL-UNNAMED",
                "-cp", classPath(), AgentStandIn.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExit, p.waitFor(), out);
        return Arrays.asList(out.split("\\R"));
    }

    /** The test's class path (surefire) plus what a launcher's class loader adds (the JUnit console). */
    private static String classPath() throws Exception {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                cp.append(File.pathSeparator).append(new File(url.toURI()).getPath());
            }
        }
        return cp.toString();
    }

    @Test
    void startCommandPrintsResultAndOutFieldsAndExitCode() throws Exception {
        List<String> ok = start(0, P + "SetStringParameterValue", "value=a=b");
        assertTrue(ok.containsAll(Arrays.asList("RESULT=true", "DESCRIPTION=The value is \"a=b\"", "value=a=b")), ok.toString());
        List<String> failed = start(1, P + "ExtractValueFromArray", "array=a,b", "valueIndex=3");
        assertTrue(failed.contains("RESULT=false"), failed.toString());
        assertTrue(failed.contains("extractionResult=null"), failed.toString());
        List<String> wrong = start(2, P + "ExtractValueFromArray", "array=a,b", "valueIndex=two");
        assertTrue(wrong.toString().contains("Cannot convert [two] for the field [valueIndex] (Integer)"), wrong.toString());
    }

    @Test
    void conversions() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("firstValue", 2.5);
        fields.put("secondValue", "2.5");
        fields.put("operator", "greater or equal");
        assertTrue(AgentStandIn.run("com.beldevex.platform.shared.executables.evaluators.NumberCompareEvaluator", fields).result.isResult());

        Object[][] table = (Object[][]) AgentStandIn.run(P + "ExtractValueFrom2DimArray", "array=a,b;c,", "column=1", "row=1").out("array");
        assertArrayEquals(new Object[][] { { "a", "b" }, { "c", "" } }, table);
        AgentStandIn.Run sleep = AgentStandIn.run(P + "SleepAction", "timeForDelay=0", "resultDescription=<null>");
        assertEquals("Delay action ended successfully.", sleep.result.getDescription(), "localPreExecution restores a null input");

        assertThrows(IllegalArgumentException.class, () -> AgentStandIn.run(P + "SleepAction", "noSuchField=1"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> AgentStandIn.run(P + "SleepAction", "timeUnit=fortnights"));
        assertTrue(e.getMessage().contains("expected one of [NANOSECONDS"), e.getMessage());
        assertThrows(IllegalArgumentException.class, () -> AgentStandIn.run("java.lang.String"));
    }

    @Test
    void executeStateKeepsAFailureResultAndParentStep() {
        Action throwing = new Action() {
            @Override
            public Result execute() {
                throw new IllegalStateException("no disk");
            }
        };
        assertFalse(ActionExecutionState.Execute.exec(throwing));
        assertFalse(throwing.getResult().isResult());
        assertTrue(throwing.getResult().getDescription().contains("no disk"));

        Action fine = new Action() {
            @Override
            public Result execute() {
                return new BooleanResult(true, "ok");
            }
        };
        assertTrue(ActionExecutionState.Execute.exec(fine));
        assertEquals("ok", fine.getResult().getDescription());
        assertNull(AgentStandIn.run("com.beldevex.platform.shared.executables.evaluators.BooleanValueEvaluator").result);
    }

    @Test
    void comparisonOperators() {
        assertTrue(ComparisonOp.GREATER.compare(2, 1) && !ComparisonOp.GREATER.compare(1, 1));
        assertTrue(ComparisonOp.LESS_OR_EQUAL.compare(1, 1) && ComparisonOp.NOT_EQUAL.compare(1, 2));
        assertEquals(">=", ComparisonOp.GREATER_OR_EQUAL.getSymbolSign());
    }
}
