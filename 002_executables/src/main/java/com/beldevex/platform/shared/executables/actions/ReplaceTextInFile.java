/*
 * Replaces literal or regex text in a single file and reports whether it was found, with masked
 * values shown in the messages in place of sensitive inputs. execute checks the inputs, lets the
 * inherited checkFile reject the file, and then runs either the regex or the literal replacement
 * under a lock shared by all instances. Its boolean outcome is stored in found, which createResult
 * turns into the final message and success flag together with isRegularExpression and
 * failIfTextNotFound.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.UnsupportedEncodingException;

@ActionDescriptor(
		name = "Replace Text in File",
		description = "This step replaces a string in a text file." +
				" The step will fail if either the file specified doesn't exist, or the text was not found." +
				" Only files that are less then 10 MBytes are supported.",
		category = { "Files / Folders", "Text" })
public class ReplaceTextInFile extends AbstractReplaceInFile {
	@ParameterDescriptor(description = "The path to the file to replace in.", nullable = false, out = false)
	private String filePath;

	@ParameterDescriptor(
			description = "The text to find in the file. In order to search using Regular Expressions set the Is Regular Expression input to True."+
					" Refer to http://www.regular-expressions.info/ for more details.",
			nullable = false,
			out = false)
	private String textToFind;

	@ParameterDescriptor(description = "The text to replace the occurrences of Text To Find input in the file specified.",
			nullable = false,
			out = false)
	private String textToReplace;

	@ParameterDescriptor(description = "The Encoding of the specified file. For example ISO-8859-1, US-ASCII, UTF-8, UTF-16. You can find more at http://docs.oracle.com/javase/6/docs/technotes/guides/intl/encoding.doc.html",
			nullable = true,
			out = false)
	private String fileEncoding;

	@ParameterDescriptor(description = "Indicates whether to search using Regular Expressions," +
			" if true the Text To Find input will be considered as a Regular Expression.",
			defaultValueAsString = "False",
			out = false)
	private Boolean isRegularExpression = false;

	// When false, finding no match still yields a successful result, with a note that the flag was
	// set to false.
	@ParameterDescriptor(name="Fail If Text Not Found",
			description = "Indicates whether to fail the action if text is not found.",
			defaultValueAsString = "True",
			out = false)
	private Boolean failIfTextNotFound = true;
	
	// Hidden and defaulting to true; it is passed unchanged to both replacement routines.
	@ParameterDescriptor(description = "Indicates whether to replace all instances of Text To Replace.",
			defaultValueAsString = "True",
			out = false,
			hidden = true)
	private boolean replaceAll = true;
	
	// Set by the replacement call in execute and read by createResult; it stays at its last value
	// if an exception cuts the run short.
	@ParameterDescriptor(description = "This is internal variable. This is used to flag if found or not",
			hidden = true)
	private Boolean found = false;

	@ParameterDescriptor(description = "List of supported OSes", hidden = true)
	private String[] oses = { "Windows", "Linux" };

	private static final long serialVersionUID = 2011770537028951219L;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Result execute() {
		try {
			if (filePath == null || textToFind == null) {
				throw new RuntimeException("Bad input for action. filePath or textToFind is null.");
			}
			
			// A non-null result from checkFile is returned as is, ending the action before any
			// replacement.
			Result r = checkFile(filePath);
			if (r != null) {
				return r;
			}

			// The masked form is computed before replacing and passed only to the literal routine;
			// the real textToReplace is what gets written.
			String maskedValue = getMaskedTextToReplace(textToReplace);
			// Locking on the class object means that only one instance at a time in this JVM can
			// run a replacement.
			synchronized (ReplaceTextInFile.class) {
				found = isRegularExpression ? parseRegex(filePath, textToFind, textToReplace, replaceAll, fileEncoding) :
					parseTextEx(filePath, textToFind, textToReplace, replaceAll, fileEncoding, maskedValue);
			}
		} catch (UnsupportedEncodingException ex) {
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, 
					"Unsupported encoding specified: \"" + fileEncoding + "\" for file " + filePath, ex);			
		} catch (Exception ex) {
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}
		return createResult();
	}

	private Result createResult() {
		StringBuilder sb = new StringBuilder();
		// Messages show the masked form of the search text when one exists, so the real value is
		// not logged.
		String text = (hasMaskedValue("textToFind") ? (String) getMaskedValue("textToFind") : textToFind);
		// Not found gives four branches: failIfTextNotFound picks the success flag, and
		// isRegularExpression picks "Match for" or "Text" wording.
		if (!found) {
			if (failIfTextNotFound) {
				if (isRegularExpression) {
					sb.append("Match for \"").append(text).append("\" was not found in file [")
					.append(filePath).append("]");
					_log.debug(sb.toString());
					return new BooleanResult(false, "Finished unsuccessfully. " + sb.toString());
				} else {
					sb.append("Text ").append(text).append(" was not found in file [")
					.append(filePath).append("]");
					_log.debug(sb.toString());
					return new BooleanResult(false, "Finished unsuccessfully. " + sb.toString());
				}
			} else {
				if (isRegularExpression) {
					sb.append("Match for \"").append(text).append("\" was not found in file [")
					.append(filePath).append("]");
					_log.debug(sb.toString());
					return new BooleanResult(true, "Finished successfully. " + sb.toString() + " but \"Fail If Text Not Found\" flag was set to false.");
				} else {
					sb.append("Text ").append(text).append(" was not found in file [")
					.append(filePath).append("]");
					_log.debug(sb.toString());
					return new BooleanResult(true, "Finished successfully. " + sb.toString() + " but \"Fail If Text Not Found\" flag was set to false.");
				}
			}
		} else {
			// The field itself is overwritten with the masked value here, after the file has been
			// written, so reading it after execute returns the masked text.
			textToReplace = getMaskedTextToReplace(textToReplace);
			if (isRegularExpression) {
				sb.append("Match for \"").append(text).append("\" was found and replaced with the text: [" + textToReplace + "] in file [").append(filePath).append("]");
				_log.debug(sb.toString());
				return new BooleanResult(true, "Finished successfully. " + sb.toString());					
			} else {
				sb.append("Text \"").append(text).append("\" was found and replaced with the text: [" + textToReplace + "] in file [")
				.append(filePath).append("]");
				_log.debug(sb.toString());
				return new BooleanResult(true, "Finished successfully. " + sb.toString());
			}
		}
	}

	// When a non-null masked value exists, replacing the whole string with it means the result is
	// simply the masked value; otherwise the input is returned unchanged.
	protected String getMaskedTextToReplace(String textToBeReplace) {
		if (hasMaskedValue("textToReplace")) {
			String maskedValue = (String) getMaskedValue("textToReplace");
			if (maskedValue != null)
				textToBeReplace = textToBeReplace.replace(textToBeReplace, maskedValue);
		}
		return textToBeReplace;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTextToFind() {
		return textToFind;
	}

	public void setTextToFind(String textToFind) {
		this.textToFind = textToFind;
	}

	public String getTextToReplace() {
		return textToReplace;
	}

	public void setTextToReplace(String textToReplace) {
		this.textToReplace = textToReplace;
	}

	public Boolean getIsRegExp() {
		return isRegularExpression;
	}

	public void setIsRegExp(Boolean isRegExp) {
		this.isRegularExpression = isRegExp;
	}

	public boolean isReplaceAll() {
		return replaceAll;
	}

	public void setReplaceAll(boolean replaceAll) {
		this.replaceAll = replaceAll;
	}
	
	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}

}
