/*
 * Resets the array output parameter to a new zero-length array on each run and always reports
 * success.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.LocalAction;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

/**
 * Action initializing an array back to an empty array
 */
@ActionDescriptor(name = "Arrays - Initialize Array", 
        description = "Initialize an array to a clear empty array.", 
        category = "Parameters")
public class InitializeArrayAction extends LocalAction {

    @ParameterDescriptor(description = "The array", out = true, in = false)
    private Object[] array;     

    @Override
    public Result execute() {
        // A new Object[0] replaces the reference rather than clearing the old elements, so
        // anything still holding the old array keeps seeing its contents.
        array = new Object[0];
        return new BooleanResult(true, "Array initialized successfully.");
    }

}
