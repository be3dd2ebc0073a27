/*
 * Asks the user to pick one or several entries from a list and stores the picks as outputs.
 * execute builds an InputRequest from the description and the options, using masked values when
 * they exist. It takes the request title from the parent Step, if there is one, and passes the
 * request to UserInputManager.requestUserInput. The returned array fills chosenOptions in full and
 * chosenOption with its first entry. createSuccessMessage then turns the count and the values into
 * the HTML-formatted result text. An empty option list, a null reply or a reply that cannot be
 * read as strings ends in a failed BooleanResult rather than an exception.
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

import java.util.LinkedList;
import java.util.List;

/**
 * This action allows you to choose single or multiple values from a list of available options.
 * The chosen value/s can be set to a parameter for future use.
 */
@ActionDescriptor (name = "User Input - Choose from Available Options",
		description = "This action allows you to choose single or multiple "
				+ " values from a list of available options. The chosen value/s can be set to a parameter for future use. ",
		category = "Parameters")
public class ChooseAction extends LocalAction {
	
	private static final long serialVersionUID = -1954651945771925938L;
	
	@ParameterDescriptor(description = "The description to be displayed, this field will display string in HTML container.",
			nullable = false, in = true, out = false, order = 1)
	private String description;
	
	@ParameterDescriptor(description = "List of available options to choose from.", nullable = false, in = true, out = false, order = 2)
	private String[] options;
	
	// Only switches the request type between multiple and single selection; the reply is read the
	// same way in both cases.
	@ParameterDescriptor(description = "Allow multiple selection. Select \"True\" for allowing multiple select, and \"False\" for single selection."
			+ " When choosing Single selection, the selected value will be saved in both outputs parameters."
			+ "When choosing multiple selection, only the first selection will be saved in the string output, "
			+ "all the selected values will be saved in the string array output.",
			in = true, out = false, defaultValueAsString = "False", order = 3)
	private boolean allowMultipleSelection = false;
	
	// The empty default is what this output keeps unless execute replaces it; an empty reply sets
	// it to null, not to "".
	@ParameterDescriptor (description = "The outcome as indicated by the user.", in = false, out = true, order = 1)
	private String chosenOption = "";
	
	@ParameterDescriptor (description = "The outcome as indicated by the user as an array.", in = false, out = true, order = 2)
	private String[] chosenOptions = new String[0];
	
	@Override
	public Result execute() {
		// Fails before any request is shown, since the user would have nothing to pick from.
		if (options.length == 0) {
			String msg = "The list of available options is empty";
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		
		InputRequest request = new InputRequest();
		String descriptionToShow = description;
		// A masked description is shown in place of the raw field value.
		if (hasMaskedValue("description")) {
			descriptionToShow = (String)getMaskedValue("description");
		}
		
		request.setMessage(descriptionToShow);
		if (allowMultipleSelection) {
			request.setType(InputRequestType.MULTIPLE_SELECTION_FROM_OPTIONS);
		} else {
			request.setType(InputRequestType.SINGLE_SELECTION_FROM_OPTIONS);
		}

		String title = null;
		Executable parent = super.getParentExecutable();
		// The title stays null when there is no parent or the parent is not a Step.
		if (parent instanceof Step) {
			Step parentStep = (Step) parent;
			title = parentStep.getStepTitle();
		}
		request.setTitle(title);
		
		String[] optionsToShow = options;
		if (hasMaskedValue("options")) {
			Object[] maskedValues = (Object[])getMaskedValue("options");
			for (int i = 0; i < maskedValues.length;i++) {
				optionsToShow[i] = (String)maskedValues[i];
			}
		}
		
		
		List<InputRequest.OptionalValue> opts = new LinkedList<>();
		// Each option serves as both label and value, so the reply carries the option text itself.
		for (String s : optionsToShow)
			opts.add(new InputRequest.OptionalValue(s, s));
		request.setOptionalInputValues(opts);				

		// The reply is read as an Object[] of chosen strings; any other shape throws a
		// ClassCastException, which the catch below turns into a failed result.
		Object o = UserInputManager.requestUserInput(request);
		StringBuilder selectedValues = new StringBuilder();
		String selectedSingleValue = "";
		// Stays -1 only on paths that return early; on success it holds the number of picks, which
		// selects the message form in createSuccessMessage.
		int len = -1;

		if (o != null) {
			try {
				len = ((Object[])o).length;
				// There is no selected option.
				if (len == 0) {
					chosenOption = null;
					chosenOptions = new String[0];
				} else {
					String[] chosenValues = new String[len];
					selectedSingleValue = (String) ((Object[])o)[0];
					for(int i=0;i< len;i++)
					{
						String item = (String) ((Object[])o)[i];
						chosenValues[i] = item;
						// For the picks "a" and "b" this builds "#0: a<BR>#1: b<BR>";
						// createSuccessMessage cuts the trailing "<BR>".
						selectedValues.append(
								"#").append(i).append(": ")
								.append(item).append("<BR>");
					}
					//set the selected options
					chosenOptions = chosenValues;
					//set the chosen option to the first selection
					chosenOption = chosenValues[0];
				}
			}
			catch (Exception e) {
				_log.error("Action [" + actionFriendlyName() + "] failed: " + e.getMessage(), e);
				return new BooleanResult(false,"Action ["
						+ actionFriendlyName() + "] failed: " + e.getMessage());
			}

		} else {
			_log.error("Action [" + actionFriendlyName()
					+ "] failed: Error occurred - "
					+ "[UserInputManager.requestUserInput]"
					+ " returned null");
			return new BooleanResult(false,"Action ["
					+ actionFriendlyName() + "] failed: Error occurred., could not receive user input." );
		}
		
		return createSuccessMessage(len, selectedSingleValue, selectedValues.toString());		

	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String[] getOptions() {
		return options;
	}
	
	public void setOptions(String[] options) {
		this.options = options;
	}
	
	public String getChosenOption() {
		return chosenOption;
	}

	public void setChosenOption(String chosenOption) {
		this.chosenOption = chosenOption;
	}
	
	public boolean isAllowMultipleSelection() {
		return allowMultipleSelection;
	}

	public void setAllowMultipleSelection(boolean allowMultipleSelection) {
		this.allowMultipleSelection = allowMultipleSelection;
	}
	
	
	public String[] getChosenOptions() {
		return chosenOptions;
	}

	public void setChosenOptions(String[] chosenOptions) {
		this.chosenOptions = chosenOptions;
	}

	// Used in every log line and result message, and matches the name in the class annotation.
	public String actionFriendlyName(){
		return "User Input - Choose from Available Options";
	}

	// With len 1 the text ends "Chosen option  is: [a].", and with len 0 it ends "Nothing was
	// chosen.". Any other len lists the picks without their last four characters, the final
	// "<BR>", so "#0: a<BR>#1: b<BR>" becomes "#0: a<BR>#1: b". Callers therefore pass len of at
	// least 0 and, above 1, a string ending in "<BR>", as execute does.
	public BooleanResult createSuccessMessage(int len, String selectedSingleValue, String selectedValues) {
		StringBuilder message = new StringBuilder();
		message.append("Action ["
				+ actionFriendlyName() +"] " +
						"succeeded. "+ "<BR>");
		if(len ==1){
			message.append("Chosen option  is: ");
			message.append("[")
			.append(selectedSingleValue).append("]").append(".");
		}
		else if(len ==0){
			message.append("Nothing was chosen.");
		}
		else{
			message.append("Chosen options are: <BR>");
			message.append(selectedValues.substring(0,selectedValues.length()-4));
		}
			
		
		return new BooleanResult(true, message.toString());
	}

}
