package com.beldevex.platform.shared.standin.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;

/** Numbers, strings, dates, system property, environment variable and the Json steps. */
class ValueStepsTest {
    private static final String P = "com.beldevex.platform.shared.executables.actions.";

    private static Run run(boolean expected, String step, String... fields) {
        Run run = AgentStandIn.run(P + step, fields);
        assertEquals(expected, run.result.isResult(), step + ": " + run.result.getDescription());
        return run;
    }

    @Test
    void numbers() {
        Run conv = run(true, "ConvertStringToNumberAction", "numberAsString=12.5");
        assertEquals(12.5, conv.out("resultAsDouble"));
        assertEquals(12L, conv.out("resultAsLong"));
        run(false, "ConvertStringToNumberAction", "numberAsString=abc");
        Run calc = run(true, "CalculatorAction", "firstNumber=7", "secondNumber=2", "operation=Divide");
        assertEquals(3.5, calc.out("resultAsDouble"));
        assertTrue(run(false, "CalculatorAction", "firstNumber=7", "secondNumber=0", "operation=divide")
                .result.getDescription().contains("not a computable operation"));
        int random = (Integer) run(true, "CreateRandomNumber", "intBetweenZeroToThis=10").out("randomInt");
        assertTrue(random >= 0 && random < 10);
    }

    @Test
    void strings() {
        assertEquals("padded text", run(true, "strings.TrimStringAction", "str=  padded text  ").out("trimmedStr"));
        assertEquals(2, run(true, "strings.CheckForSubStringAction", "source=deployment", "subString=PLOY", "ignoreCase=true")
                .out("startingIndex"));
        run(false, "strings.CheckForSubStringAction", "source=deployment", "subString=ploy",
                "subStringSearchingPattern=Starts With");
        Run regex = run(true, "ExtractTextFromString", "sourceString=v1.2 and v3.4", "regularExpression=v(\\d)\\.(\\d)",
                "resultTemplate=$1-$2");
        assertArrayEquals(new String[] { "1-2", "3-4" }, (String[]) regex.out("targetStrings"));
        assertEquals(2, regex.out("numOfOccurrences"));
        run(false, "ExtractTextFromString", "sourceString=abc", "regularExpression=x(");
    }

    @Test
    void dates() {
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));
        assertEquals(tomorrow, run(true, "GetCurrentDate", "dateFormat=yyyy-MM-dd", "amoutToAdd=1", "timeUnit=DAYS").out("dateAsString"));
        Run now = run(true, "CurrentDateAndTime", "dateFormat=yyyy", "timeFormat=HH");
        assertEquals(new SimpleDateFormat("yyyy").format(new Date()), now.out("formattedDate"));
        assertNotNull(now.out("currentDate"));
        assertTrue(run(false, "CurrentDateAndTime", "dateFormat=bad-ii").result.getDescription().contains("illegal"));
    }

    @Test
    void systemPropertyAndEnvironment() {
        assertEquals(System.getProperty("java.version"), run(true, "GetSystemProperty", "propertyName=java.version").out("propertyValue"));
        run(false, "GetSystemProperty", "propertyName=no.such.prop", "failIfNotExist=true");
        assertEquals(System.getenv("PATH"), run(true, "GetEnviromentVariableValue", "variableName=PATH").out("variableValue"));
        assertEquals(false, run(false, "GetEnviromentVariableValue", "variableName=NO_SUCH_VAR_X").out("wasFound"));
    }

    @Test
    void json() {
        Run props = run(true, "ExtractPropertiesFromJsonAction", "jsonObject={\"name\":\"app\",\"hosts\":[\"h1\",\"h2\"]}",
                "property1=name", "arrayProperty1=hosts");
        assertEquals("app", props.out("propertyValue1"));
        assertArrayEquals(new String[] { "h1", "h2" }, (String[]) props.out("arrayPropertyValue1"));
        run(false, "ExtractPropertiesFromJsonAction", "jsonObject={\"name\":\"app\"", "property1=name");
        Run queries = run(true, "ExecuteMultiQueriesFromJsonAction", "jsonObject={\"apps\":[{\"n\":\"a\",\"v\":1},{\"n\":\"b\",\"v\":2}]}",
                "jsonPathQuery1=$.apps[0].n", "jsonPathQuery2=$.apps[*].v");
        assertEquals("a", queries.out("jsonPathResult1"));
        assertEquals("[1,2]", queries.out("jsonPathResult2"));
        assertTrue(run(false, "ExecuteMultiQueriesFromJsonAction", "jsonObject={}", "jsonPathQuery1=$.nope")
                .result.getDescription().contains("No results for path"));
    }
}
