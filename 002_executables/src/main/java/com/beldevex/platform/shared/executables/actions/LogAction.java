/*
 * Formats one line of text from either a single message or an array of messages and hands it, with
 * the target path and file type, to UserInputManager as a LOG request. The file type decides the
 * format: TXT joins values with a tab as they are, while CSV wraps each value in double quotes and
 * joins them with commas. The reply from requestUserInput decides the BooleanResult: a null reply
 * is a generic failure, otherwise the first element of an Object[] reports success and the second
 * carries the error text.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.userinput.InputRequest;
import com.beldevex.platform.shared.userinput.InputRequestType;
import com.beldevex.platform.shared.userinput.UserInputManager;

import java.util.ArrayList;
import java.util.List;

@ActionDescriptor(name = "Log to File on Center Machine", 
		description = "This action allows the user to write a message to a CSV or Text file on center machine." +
						 "<br>The CSV file's format is: [time stamp],[agent],[message]." +
						 "<BR>The Text file's format is: [time stamp]tab[agent]tab[message].<BR>",
		category = {"Files / Folders", "Text"})
public class LogAction extends Action {

	// Passed on as the first optional value of the LOG request; the file is only written through
	// that request.
	@ParameterDescriptor(description = "a path of a file. If the file does not exist it will be created.", nullable = false, in = true, out = false, order = 1)
	private String filePath;

	@ParameterDescriptor(name = "Message", description = "Message to be logged", nullable = true, in = true, out = false, order = 2)
	private String message;

	// Used only when message is null, since execute rejects having both a message and a non-empty
	// array.
	@ParameterDescriptor(name = "Messages array", description = "Array of messages. The array's values will be separated by the file's delimiter", nullable = true, in = true, out = false, order = 3)
	private String[] arrMsgs;

	@ParameterDescriptor(description = "Choose the log's file type. When choosing TXT the values delimiter is tab. When choosing CSV the values delimiter is \",\" and the each of the values is wrapped with \".", nullable = true, in = true, out = false, order = 4, defaultValueAsString = "TXT")
	private FileType fileType = FileType.TXT;

	public Result execute() {
		// An empty array next to a message is not a conflict, so only a non-empty array together
		// with a message is rejected.
		if (message != null && arrMsgs != null && arrMsgs.length > 0) {
			return new BooleanResult(false, "A message was entered both as regular string and as array of messages. Please use only one of these options.");
		}

		// With neither input given, message becomes "" and the single-message path runs, so TXT
		// sends "" and CSV sends a pair of double quotes.
		if (message == null && (arrMsgs == null || arrMsgs.length == 0)) {
			_log.info("A message was not entered, referring it as empty string.");
			message = "";
		}

		StringBuilder formattedMsg = new StringBuilder();
		String msgToLog = "";
		String qm = "\"";
		String delimiter = "";
		// Example: arrMsgs {"a", null, "b"} gives "a<tab><tab>b" for TXT and "a","","b" (each
		// value quoted) for CSV, because a null element is written as an empty value.
		if (fileType == FileType.TXT) {
			delimiter = "\t";
			if (message != null) {
				msgToLog = message;
			} else {
				for (String s : arrMsgs) {
					if (s == null) {
						s = "";
					}
					formattedMsg.append(s).append(delimiter);
				}
				// Each element is followed by a one-character delimiter, so cutting the last
				// character drops only the trailing one; the array has at least one element here
				// because an empty one was replaced by message above.
				msgToLog = formattedMsg.toString().substring(0, formattedMsg.toString().length() - 1);
			}
		} else {
			delimiter = ",";
			if (message != null) {
				msgToLog = qm + message + qm;
			} else {
				for (String s : arrMsgs) {
					if (s == null) {
						s = "";
					}

					formattedMsg.append(qm).append(s).append(qm).append(delimiter);
				}
				msgToLog = formattedMsg.toString().substring(0, formattedMsg.toString().length() - 1);
			}
		}

		InputRequest request = new InputRequest();
		request.setType(InputRequestType.LOG);
		request.setMessage(msgToLog);
		List<InputRequest.OptionalValue> ov = new ArrayList<>();
		// The optional values go in a fixed order, the file path first and the file type name
		// second.
		ov.add(new InputRequest.OptionalValue(filePath, null));
		ov.add(new InputRequest.OptionalValue(fileType.toString(), null));
		request.setOptionalInputValues(ov);
		// A null reply means the request produced no answer; otherwise element 0 is cast to
		// Boolean for success and element 1 to String for the failure reason.
		Object o = UserInputManager.requestUserInput(request);
		if (o != null) {
			if ((Boolean) ((Object[]) o)[0]) {
				return new BooleanResult(true, "Logged the following message: [" + msgToLog + "] to file: [" + filePath + "]");
			}
			String errorMsg = (String) ((Object[]) o)[1];
			return new BooleanResult(false, "Failed writing message: [" + msgToLog + "] to file: [" + filePath + "].<br>" + errorMsg);
		}
		return new BooleanResult(false, "Failed to log user's message");
	}
}
