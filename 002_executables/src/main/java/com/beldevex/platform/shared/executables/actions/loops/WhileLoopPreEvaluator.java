/*
 * Repeats for as long as a boolean input allows and ignores any iteration bound.
 * getConditionParameter folds continueOnTrue into the raw input, negating the input when
 * continueOnTrue is false. As a result, checkCondition only has to test the folded value.
 */
package com.beldevex.platform.shared.executables.actions.loops;

import com.beldevex.platform.shared.api.ParameterDescriptor;

/**
 * A while loop pre-evaluator; it continues as long as the condition parameter allows it.
 */
public class WhileLoopPreEvaluator extends LoopPreEvaluator {
	@ParameterDescriptor(description = "This parameter indicates the condition of this while loop.", out=false, in=true, nullable=true)
	private Boolean conditionParameter;
	@ParameterDescriptor(description = "This parameter determines when this while loop should continue executing. Set to true to continue if Condition Parameter's value is true, set to false otherwise.", out=false,in=true, defaultValueAsString="true")
	private Boolean continueOnTrue = Boolean.TRUE;
	
	private static final long serialVersionUID = -9039042024172119585L;
	
	@Override
	protected boolean checkCondition() {
		// A null condition counts as continue, so an unset parameter never stops the loop through
		// this check.
		if (getConditionParameter() == null || getConditionParameter()){
			return true;
		}
		return false;
	}
	
	@Override
	protected String getLoopType() {
		return "While";
	}
	
	public Boolean getConditionParameter() {
		// When continueOnTrue is false, true becomes false and false becomes true. Null stays
		// null, so the loop still continues.
		if(continueOnTrue){
			return conditionParameter;
		}
		if(conditionParameter == null){
			return null;
		}
		return !conditionParameter;
	}
	public void setConditionParameter(Boolean conditionParameter) {
		this.conditionParameter = conditionParameter;
	}

	
	public Boolean getContinueOnTrue() {
		return continueOnTrue;
	}
	public void setContinueOnTrue(Boolean continueOnTrue) {
		this.continueOnTrue = continueOnTrue;
	}
}
