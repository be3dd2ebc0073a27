/*
 * Shows the user a manual-operation request and turns the answer into the step's result. The
 * description shown is the masked value when one exists, sent as HTML unless descriptionIsHTML is
 * false; in that case it is escaped and wrapped in a pre block. The request takes its title from
 * the parent executable when that is a Step and offers two choices, the success label mapped to
 * TRUE and the failure label to FALSE. The Boolean returned by requestUserInput is kept in
 * manualOperationSucceeded and selects either successMessage or failureMessage for the
 * BooleanResult.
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

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ActionDescriptor(name = "User Input - Stop for Manual Operation", description = "This step displays instructions for manual operation to the user describing manual operations to be performed. Once completed, the user approves a successfull or unsuccessful completion of the specified operation.", category = "Control")
public class ManualOperation extends LocalAction {

	@ParameterDescriptor(description = "The description of the operation to be displayed, by default, this field will be displayed in a HTML container.", nullable = false, in = true, out = false, order = 1)
	private String operationDescription;

	@ParameterDescriptor(description = "Determines whether the description of the operation to be displayed is given in HTML format.", nullable = true, in = true, out = false, defaultValueAsString = "true", order = 2)
	private Boolean descriptionIsHTML;

	@ParameterDescriptor(description = "The label that indicates operation success. This label will be used as the Success button text.", nullable = true, in = true, out = false, defaultValueAsString = "Succeeded", order = 3)
	private String successLabel = "Succeeded";

	@ParameterDescriptor(description = "The description of the step's result that will indicate success of the manual operation.", nullable = true, in = true, out = false, defaultValueAsString = "Manual operation succeeded", order = 4)
	private String successMessage = "Manual operation succeeded";

	@ParameterDescriptor(description = "The label that indicates operation failure. This label will be used as the Failure button text", nullable = true, in = true, out = false, defaultValueAsString = "Failed", order = 5)
	private String failureLabel = "Failed";

	@ParameterDescriptor(description = "The description of the step's result that will indicate failure of the manual operation.", nullable = true, in = true, out = false, defaultValueAsString = "Manual operation failed", order = 6)
	private String failureMessage = "Manual operation failed";

	/**
	 * Hidden from the parameter form; execute overwrites it on every run with the user's choice.
	 */
	@ParameterDescriptor(description = "The outcome as indicated by the user.", hidden = true)
	private boolean manualOperationSucceeded;

	private static final long serialVersionUID = 7325271146911151817L;

	protected static transient Logger _log = LoggerFactory.getLogger(ManualOperation.class);

	@Override
	public Result execute() {

		InputRequest request = new InputRequest();
		String descriptionToShow = this.operationDescription;

		// The masked value replaces the raw description, so both the debug log and the dialog show
		// the masked form.
		if (hasMaskedValue("operationDescription")) {
			descriptionToShow = (String) getMaskedValue("operationDescription");
		}

		if (_log.isDebugEnabled())
			_log.debug(String.format("description is [%s]", descriptionToShow));

		// Example: "a < b" is sent as "<pre>a &lt; b</pre>", so the text appears literally with
		// its line breaks kept.
		if (!sendDescriptionAsHTML()) {
			descriptionToShow = "<pre>" + StringEscapeUtils.escapeHtml(descriptionToShow) + "</pre>";
		}

		request.setMessage(descriptionToShow);
		request.setType(InputRequestType.MANUAL_OPERATION);

		// set the step title
		String title = null;
		// The title stays null unless the parent is a Step.
		Executable parent = super.getParentExecutable();

		if (parent instanceof Step) {
			Step parentStep = (Step) parent;
			title = parentStep.getStepTitle();
		}

		request.setTitle(title);

		List<InputRequest.OptionalValue> options = new Vector<InputRequest.OptionalValue>();
		// The values given to the two options are the booleans the request returns, so the success
		// button yields TRUE and the failure button yields FALSE.
		options.add(new InputRequest.OptionalValue(successLabel, Boolean.TRUE));
		options.add(new InputRequest.OptionalValue(failureLabel, Boolean.FALSE));
		request.setOptionalInputValues(options);
		manualOperationSucceeded = (Boolean) UserInputManager.requestUserInput(request);
		return new BooleanResult(manualOperationSucceeded, manualOperationSucceeded ? this.successMessage : this.failureMessage);
	}

	private boolean sendDescriptionAsHTML() {
		// A null flag counts as true, which matches the "true" default declared on
		// descriptionIsHTML.
		return (this.descriptionIsHTML == null) || this.descriptionIsHTML.booleanValue();
	}
}
