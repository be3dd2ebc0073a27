/*
 * Parameter step that carries an Integer through unchanged: value is both input and output, and
 * execute only reports it, always with a passing result.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

@ActionDescriptor(name = "Set Parameter Value - Integer", description = "Use this step to set value of Integer parameter to predefined one during execution. Note - this step succeeds always.", category = "Parameters")
public class SetIntegerParameterValue extends Action {

	/**
	 * Because the field is both in and out, whatever value is supplied, null included, is what
	 * later steps read.
	 */
	@ParameterDescriptor(description = "Use the input to hold the needed value and export it to the output parameter where needed.", in = true, out = true, nullable = true)
	private Integer value;

	private static final long serialVersionUID = -552747661551699656L;

	@Override
	public Result execute() {
		// 42 gives The value is "42", and null gives The value is "null".
		return new BooleanResult(true, "The value is \"" + value + "\"");
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}
}
