package com.beldevex.platform.shared.temp;

import java.util.HashMap;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.Step;
import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A step test template: the step, the parameters it runs with, and the result and out-parameter
 * values it is expected to end with.
 */
public class StepTestBean {

    /**
     * The fields have setters only; XStream reads and writes them by field name under the alias
     * "stepTest", so renaming a field changes the XML.
     */
    private Step step;
    private Parameter parameters;
    private Result expectedResult;
    private HashMap<String, Object> expectedParamValues;

    public void setStep(Step step) {
        this.step = step;
    }

    public void setParameters(Parameter parameters) {
        this.parameters = parameters;
    }

    public void setExpectedResult(Result expectedResult) {
        this.expectedResult = expectedResult;
    }

    public void setExpectedParamValues(HashMap<String, Object> expectedParamValues) {
        this.expectedParamValues = expectedParamValues;
    }
}
