package com.beldevex.platform.shared.standin.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;

/** Delay, Set Parameter Value, the Arrays steps and the ResultSet extractions, run as the agent runs them. */
class ParameterAndArrayStepsTest {
    private static final String P = "com.beldevex.platform.shared.executables.actions.";
    private static final String TABLE = "array=id,name,age;1,ann,30;2,bob,40";

    private static Run ok(String step, String... fields) {
        Run run = AgentStandIn.run(P + step, fields);
        assertTrue(run.result.isResult(), step + ": " + run.result.getDescription());
        return run;
    }

    private static Run fails(String step, String expectedText, String... fields) {
        Run run = AgentStandIn.run(P + step, fields);
        assertFalse(run.result.isResult(), step + ": " + run.result.getDescription());
        assertTrue(run.result.getDescription().contains(expectedText), run.result.getDescription());
        return run;
    }

    @Test
    void delay() {
        long start = System.nanoTime();
        ok("SleepAction", "timeForDelay=300", "timeUnit=Milliseconds");
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        assertEquals("Delay action ended successfully.", ok("SleepAction", "timeForDelay=0", "resultDescription=<null>").result.getDescription(),
                "localPreExecution restores a null input");
        fails("SleepAction", "told to fail", "timeForDelay=1", "timeUnit=MILLISECONDS", "expectedResult=false",
                "resultDescription=told to fail");
    }

    @Test
    void setParameterValues() {
        assertEquals("hello", ok("SetStringParameterValue", "value=hello").out("value"));
        assertEquals(42, ok("SetIntegerParameterValue", "value=42").out("value"));
        assertEquals(Boolean.TRUE, ok("SetBooleanParameterValue", "value=TRUE").out("value"));
    }

    @Test
    void addValue() {
        assertArrayEquals(new Object[] { "a", "X", "b", "c" },
                (Object[]) ok("AddArrayValueAction", "inputArray=a,b,c", "index=2", "value=X").out("outputArray"));
        assertArrayEquals(new Object[] { "a", "b", "c", "X" },
                (Object[]) ok("AddArrayValueAction", "inputArray=a,b,c", "value=X").out("outputArray"));
        fails("AddArrayValueAction", "out of bounds", "inputArray=a,b,c", "index=9", "value=X");
    }

    @Test
    void lengthIndexInitialize() {
        assertEquals(3, ok("GetArrayLengthAction", "array=a,b,c").out("length"));
        assertEquals(3, ok("GetIndexOfValueInArray", "array=a,b,c", "value=c").out("valueIndex"));
        assertEquals(-1, fails("GetIndexOfValueInArray", "not found", "array=a,b,c", "value=z").out("valueIndex"));
        assertEquals(0, ((Object[]) ok("InitializeArrayAction").out("array")).length);
    }

    @Test
    void updateRemoveExtract() {
        assertArrayEquals(new String[] { "a", "b", "Z" },
                (String[]) ok("UpdateStringArrayValueAction", "array=a,b,c", "index=3", "newValue=Z").out("array"));
        fails("UpdateStringArrayValueAction", "Zero or negative index", "array=a,b,c", "index=0", "newValue=Z");
        assertArrayEquals(new Object[] { "b", "c" },
                (Object[]) ok("RemoveArrayValueAction", "inputArray=a,b,c", "index=1").out("outputArray"));
        fails("RemoveArrayValueAction", "out of bounds", "inputArray=a,b,c", "index=4");
        assertEquals("b", ok("ExtractValueFromArray", "array=a,b,c", "valueIndex=2").out("extractionResult"));
        fails("ExtractValueFromArray", "greater then array size", "array=a,b,c", "valueIndex=5");
    }

    @Test
    void compareTwoArrays() {
        ok("CompareTwoArrays", "firstArray=a,b", "secondArray=A,b", "ignoreCase=true");
        fails("CompareTwoArrays", "different at place 1", "firstArray=a,b", "secondArray=a,c");
        ok("CompareTwoArrays", "firstArray=a,b", "secondArray=a,c", "expectToBeEqual=false");
        ok("CompareTwoArrays", "firstArray=a", "secondArray=a,b", "expectToBeEqual=false");
    }

    @Test
    void resultSetExtractions() {
        assertArrayEquals(new Object[] { "name", "ann", "bob" },
                (Object[]) ok("ExtractArrayFrom2DimArray", TABLE, "column=2").out("extractedColumn"));
        fails("ExtractArrayFrom2DimArray", "column 4 was specified", TABLE, "column=4");
        assertEquals("bob", ok("ExtractValueFrom2DimArray", TABLE, "column=2", "row=3").out("extractionResult"));
        fails("ExtractValueFrom2DimArray", "greater than rows amount", TABLE, "column=2", "row=4");
        Run multi = ok("ExtractMultiValuesFromResultSetAction", TABLE, "columns=3,1", "row=2");
        assertEquals("30", multi.out("extractionResult1"));
        assertEquals("1", multi.out("extractionResult2"));
        fails("ExtractMultiValuesFromResultSetAction", "column [7]", TABLE, "columns=3,7", "row=2");
    }
}
