/*
 * Parameter step that passes a String through unchanged as both input and output and always
 * passes; the message shows the value unless it is masked.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

@ActionDescriptor(name = "Set Parameter Value - String", description = "Use this step to set value of String parameter to predefined one during execution. Note - this step succeeds always.", category = "Parameters")
public class SetStringParameterValue extends Action {

	/**
	 * Because the field is both in and out, whatever value is supplied, null included, is what
	 * later steps read.
	 */
	@ParameterDescriptor(description = "Use the input to hold the needed value and export it to the output parameter where needed.", in = true, out = true, nullable = true)
	private String value;

	private static final long serialVersionUID = 7387826439620024167L;

	@Override
	public Result execute() {
		// When value is masked, the message leaves it out, so the text does not appear in the
		// result.
		if (hasMaskedValue("value")) {
			return new BooleanResult(true, "The value is set");
		}
		// "abc" gives The value is "abc", and null gives The value is "null".
		return new BooleanResult(true, "The value is \"" + value + "\"");
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
