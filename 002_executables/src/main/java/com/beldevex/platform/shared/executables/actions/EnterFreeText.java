/*
 * Asks the user for free text through UserInputManager and stores the answer in the enteredText
 * output parameter. The request carries the operation description, or its masked form when one
 * exists, and the parent Step's title when the parent is a Step. The step succeeds unless
 * failOnEmptyString is set and the answer is null or empty.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.LocalAction;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.Step;
import com.beldevex.platform.shared.datamodel.execution.Executable;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.userinput.InputRequest;
import com.beldevex.platform.shared.userinput.InputRequestType;
import com.beldevex.platform.shared.userinput.UserInputManager;

import java.util.List;
import java.util.Vector;

/**
 * This class represent Enter Free Job Parameter.
 *
 */
@ActionDescriptor(name = "User Input - Ask For Parameter Value", description = "This step enables the user to enter free text and then store it to a parameter.", category = "Parameters")
public class EnterFreeText extends LocalAction {

    @ParameterDescriptor(description = "The description of the operation to be displayed, this field will display string in HTML container.", nullable = false, in = true, out = false)
    private String operationDescription;

    @ParameterDescriptor(description = "The entered value.", nullable = true, in = false, out = true)
    private String enteredText;

    @ParameterDescriptor(description = "This input controls weather the step will fail if user entered empty string.", nullable = true, in = true, out = false, defaultValueAsString = "false")
    private boolean failOnEmptyString = false;

    /** Required by Java serialzation. */
    private static final long serialVersionUID = 534156641247946429L;

    @Override
    public Result execute() {
        InputRequest request = new InputRequest();
        String descriptionToShow = operationDescription;
        // The masked form, when present, is shown to the user in place of the raw description.
        if (hasMaskedValue("operationDescription")) {
            descriptionToShow = (String) getMaskedValue("operationDescription");
        }
        request.setMessage(descriptionToShow);
        request.setType(InputRequestType.ENTER_FREE_TEXT);

        // The title stays null when the parent executable is not a Step.
        String title = null;
        Executable parent = super.getParentExecutable();
        if (parent instanceof Step) {
            Step parentStep = (Step) parent;
            title = parentStep.getStepTitle();
        }
        request.setTitle(title);
        // The option list is left empty, so only typed text is requested.
        List<InputRequest.OptionalValue> options = new Vector<InputRequest.OptionalValue>();

        request.setOptionalInputValues(options);
        // The answer is cast to String, so whatever UserInputManager returns for this request type
        // must be a String or null.
        enteredText = (String) UserInputManager.requestUserInput(request);
        boolean success = true;
        // Without failOnEmptyString, even a null or empty answer counts as success, and the
        // description then reads "User entered :null" or "User entered :".
        if (failOnEmptyString) {
            success = enteredText != null && !enteredText.isEmpty();
        }
        return new BooleanResult(success, "User entered :" + enteredText);
    }

}
