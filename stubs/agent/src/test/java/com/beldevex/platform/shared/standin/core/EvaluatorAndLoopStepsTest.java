package com.beldevex.platform.shared.standin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;

/** The compare evaluators, ResultEvaluator and the loop evaluators (one iteration per run: TRUE = go on). */
class EvaluatorAndLoopStepsTest {
    private static final String E = "com.beldevex.platform.shared.executables.evaluators.";
    private static final String L = "com.beldevex.platform.shared.executables.actions.loops.";

    private static Run run(boolean expected, String step, String... fields) {
        Run run = AgentStandIn.run(step, fields);
        assertEquals(expected, run.result.isResult(), step + ": " + run.result.getDescription());
        return run;
    }

    @Test
    void compareValuesStringsBooleans() {
        run(true, E + "EqualsEvaluator", "firstValue=abc", "secondValue=abc");
        run(false, E + "EqualsEvaluator", "firstValue=abc", "secondValue=abd");
        run(true, E + "StringCompareEvaluator", "firstString=Abc", "secondString=aBC", "ignoreCase=true");
        run(false, E + "StringCompareEvaluator", "firstString=Abc", "secondString=aBC");
        run(true, E + "BooleanValueEvaluator", "firstValue=true", "secondValue=TRUE");
        run(false, E + "BooleanValueEvaluator", "firstValue=true", "secondValue=");
    }

    @Test
    void compareNumbersAndDates() {
        assertEquals("first number = 5, second number = 3 . Result: 5 is  greater than 3",
                run(true, E + "NumberCompareEvaluator", "firstValue=5", "secondValue=3", "operator=GREATER").result.getDescription());
        run(false, E + "NumberCompareEvaluator", "firstValue=5", "secondValue=3", "operator=LESS_OR_EQUAL");
        run(true, E + "DateCompareEvaluator", "firstValue=2024/01/02 10:00:00", "secondValue=2024/01/01 10:00:00", "operator=GREATER");
        assertEquals("First value 2024-01-02 could not be parsed to date",
                run(false, E + "DateCompareEvaluator", "firstValue=2024-01-02", "secondValue=2024/01/01 10:00:00").result.getDescription());
    }

    @Test
    void resultEvaluator() {
        run(true, E + "ResultEvaluator", "evaluationResult=true:copied", "expectedResult=true");
        run(false, E + "ResultEvaluator", "evaluationResult=false:copy failed", "expectedResult=true");
        assertNull(AgentStandIn.run(E + "ResultEvaluator").result, "no result to evaluate sets none");
    }

    @Test
    void forAndForeachLoops() {
        run(true, L + "ForLoopPreEvaluator", "maxNumberOfIterations=2", "iterCounter=2");
        run(false, L + "ForLoopPreEvaluator", "maxNumberOfIterations=2", "iterCounter=3");
        assertEquals("b", run(true, L + "ForeachLoopPreEvaluator", "elements=a,b,c", "iterCounter=2").out("iterationElement"));
        run(false, L + "ForeachLoopPreEvaluator", "elements=a,b,c", "iterCounter=4");
    }

    @Test
    void whileLoopAndPostEvaluator() {
        run(true, L + "WhileLoopPreEvaluator", "conditionParameter=true");
        run(false, L + "WhileLoopPreEvaluator", "conditionParameter=false");
        run(true, L + "WhileLoopPreEvaluator", "conditionParameter=false", "continueOnTrue=false");
        assertEquals(3, run(true, L + "LoopPostEvaluator", "iterCounter=2").out("iterCounter"));
    }
}
