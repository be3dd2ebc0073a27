package com.beldevex.platform.shared.standin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.ActionExecutionState;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.checks.ComparisonOp;
import com.beldevex.platform.shared.standin.AgentStandIn;

/** The base classes' failure paths and the comparison operators the compare steps rest on. */
class AgentStandInTest {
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
    }
}
