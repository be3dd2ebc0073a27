/*
 * Inserts a block of text into a file, either at the end, after a search text, or at the start of
 * the file. execute first rejects a missing file (unless creation is allowed) and an unsupported
 * encoding, then optionally creates the file and its parent folders. It then takes one of two
 * paths: a direct append through a writer opened in append mode, or a delegated edit in which a
 * ReplaceTextInFile instance replaces the search text with itself followed by the new text. The
 * outcome of either path, or any exception, becomes a BooleanResult whose message shows the masked
 * added text.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.regex.Matcher;

/**
 * This class appends text to a text file, specifying the file name and text to
 * add as parameters
 */
@ActionDescriptor(name = "Add Text to a File", description = "This step inserts a text into a file. <br/>"
		+ "It is possible to specify a text that will be searched in the file, " + "and the Text To Add input will be added after it. <br/>"
		+ "If no search text is specified the text will be added at the end of the file.", category = { "Text", "Files / Folders" })
public class AddTextBlockToFile extends Action {

	private static final long serialVersionUID = -2003952459476044278L;

	/** action's parameters */
	@ParameterDescriptor(description = "The path to the file which the text will be added to.", nullable = false, out = false, order = 1)
	private String filePath;
	@ParameterDescriptor(description = "The text that will be added. Explicit value can be set or use one of the String Parameters except for String Array Parameter.", nullable = false, out = false, order = 2)
	private String textToAdd;
	@ParameterDescriptor(description = "A text to search for in the file, " + "after which the specified Text To Add input will be added.", out = false, order = 3)
	private String addAfterThisText;
	// Only consulted when addAfterThisText is null or empty; a non-empty search text takes
	// precedence over this flag.
	@ParameterDescriptor(name = "Add Text At The Beginning", description = "Indicates whether to add the text at the beginning, " + "true for beginning, false for end (relevant only " + "if Add After This Text is empty).", out = false, defaultValueAsString = "False", order = 4)
	private boolean addTextAtTheBeggining = false;
	@ParameterDescriptor(name = "Added new line character at the end of the text added", description = "Indicates whether to add new line character at the end of the text added.", out = false, defaultValueAsString = "False", order = 5)
	private boolean addNewLineToEndOfTextAdded = false;
	@ParameterDescriptor(name = "Added text starts with new line.", description = "Indicates whether to start the added text with a New Line character.", out = false, defaultValueAsString = "False", order = 6)
	private boolean addWithNewLine = false;
	@ParameterDescriptor(description = "Whether to treat \"Add After This Text\" as a regular expression.", out = false, defaultValueAsString = "False", order = 7)
	private boolean isRegex = false;
	@ParameterDescriptor(description = "Create the file in case it doesn't exist.", out = false, defaultValueAsString = "False", order = 8)
	private boolean createFileIfNotExist = false;
	// Null or empty means no encoding is applied: the append writer uses the platform default and
	// the delegate receives no encoding.
	@ParameterDescriptor(description = "The Encoding of the specified file."
			+ " For example ISO-8859-1, US-ASCII, UTF-8, UTF-16. You can find more at http://www.iana.org/assignments/character-sets ", nullable = true, out = false)
	private String fileEncoding = null;
	@ParameterDescriptor(description = "List of supported OSes", hidden = true)
	private String[] oses = new String[] { "Windows", "Linux" };

	// Order matters here: the existence check runs before the encoding check so a missing file
	// reports not found, and file creation happens before the branch so isFileCreated can suppress
	// the leading line break on a brand-new file.
	@Override
	/**
	 * Performs the step actions
	 */
	public Result execute() {
		try {
			// Check if the file exists
			File targetFile = new File(filePath);
			// Fails early only when the file is absent and creation is not allowed; with creation
			// enabled, execution continues to the encoding check.
			if (!targetFile.exists() && !createFileIfNotExist) {
				return new BooleanResult(false, filePath + " was not found");
			}
			// Validation is skipped for null or empty; an illegally formed name makes
			// Charset.isSupported throw, which the outer catch turns into a failure result.
			if (fileEncoding != null && !fileEncoding.isEmpty() && !Charset.isSupported(fileEncoding)) {
				String msg = "File encoding '" + fileEncoding + "' not supported.";
				_log.error(msg);
				return new BooleanResult(false, msg);
			}
			// Check if the file needs to be created
			boolean isFileCreated = false;
			if (!targetFile.exists() && createFileIfNotExist) {
				_log.debug("The file does not exist, creating it.");
				// getParentFile is null for a bare file name such as notes.txt, in which case
				// there are no folders to make and the file is created relative to the working
				// directory.
				if (targetFile.getParentFile() != null) {
					if (!targetFile.getParentFile().exists()) {
						boolean b = targetFile.getParentFile().mkdirs();
						if (_log.isDebugEnabled())
							_log.debug(String.format("Result of creating [%s] is [%s]", targetFile.getParentFile().getAbsolutePath(), b));
					}
				}
				// createNewFile returns false if the file already exists by now; isFileCreated
				// then stays false and a requested leading line break is still written.
				isFileCreated = targetFile.createNewFile();
				if (_log.isDebugEnabled())
					_log.debug(String.format("Result of creating [%s] is [%s]", targetFile.getAbsolutePath(), isFileCreated));
			}
			// Check if we need to add a line at the end of the text
			if (addNewLineToEndOfTextAdded) {
				// The separator is appended to the textToAdd field itself, so both branches and
				// the success message see the extended text.
				textToAdd = UtilsPack.join(new String[] { textToAdd, UtilsPack.lsep });
			}

			// Example: a null or empty search text with the beginning flag false takes the append
			// path; any non-empty search text, or the beginning flag true, takes the delegated
			// path.
			if ((addAfterThisText == null || addAfterThisText.isEmpty()) && !addTextAtTheBeggining) {
				// Add the text to the end of the file
				if (_log.isDebugEnabled())
					_log.debug("Updating file" + filePath);
				BufferedWriter writer;
				if (fileEncoding == null || fileEncoding.isEmpty()) {
					// The true argument opens the stream in append mode, so existing content is
					// kept and the text lands after the last byte.
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile, true)));
				} else {
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile, true), fileEncoding));
				}
				// Put new line character if this is not created file
				if (addWithNewLine && !isFileCreated) {
					// BufferedWriter.newLine writes the system line separator; it is skipped for a
					// file created in this run so the file does not start with an empty line.
					writer.newLine();
				}
				NewLineChangeSupport sp = new NewLineChangeSupport();
				// The text is passed through NewLineChangeSupport.changeNewLines, and the returned
				// string, not textToAdd, is what gets written.
				String filtered = sp.changeNewLines(textToAdd);
				writer.write(filtered);
				// Closing flushes the buffer; until then the written text may still sit in memory.
				writer.close();
			} else {
				// Only a null search text is converted, which gives the delegate an empty search
				// string instead of null; a non-empty search text keeps priority over the
				// beginning flag.
				if (addTextAtTheBeggining && addAfterThisText == null)
					addAfterThisText = ""; // Add text to the beginning

				_log.info("Using ReplaceTextInFile action");
				ReplaceTextInFile action = new ReplaceTextInFile();
				action.initialize();
				action.setFilePath(filePath);
				// The delegate is asked for a single replacement rather than replacing every
				// match.
				action.setReplaceAll(false);
				if (fileEncoding != null && !fileEncoding.isEmpty())
					action.setFileEncoding(fileEncoding);
				if (isRegex) {
					action.setIsRegExp(true);
					// The pattern is wrapped in one capturing group so that $1 in the replacement
					// reinserts exactly the matched text. Example: search a+b with text X gives
					// pattern (a+b) and replacement $1X, turning aab into aabX.
					action.setTextToFind("(" + addAfterThisText + ")");
					action.setEscapeReplacement(false); // We need to escape the replacement when it is not a regex.
					if (addWithNewLine && !isFileCreated) {
						// Matcher.quoteReplacement escapes backslashes and dollar signs in the
						// added text so they are written literally; only the leading $1 acts as a
						// group reference.
						action.setTextToReplace(UtilsPack.join(new String[] { "$1", UtilsPack.lsep, Matcher.quoteReplacement(textToAdd) }));
					} else {
						action.setTextToReplace(UtilsPack.join(new String[] { "$1", Matcher.quoteReplacement(textToAdd) }));
					}
				} else {
					action.setIsRegExp(false);
					// In literal mode the replacement repeats the search text before the new text,
					// so the match is kept. Example: search key= with text 42 turns key= into
					// key=42.
					action.setTextToFind(addAfterThisText);
					// Put new line character if this is not created file
					if (addWithNewLine && !isFileCreated) {
						action.setTextToReplace(UtilsPack.join(new String[] { addAfterThisText, UtilsPack.lsep, textToAdd }));
					} else {
						action.setTextToReplace(UtilsPack.join(new String[] { addAfterThisText, textToAdd }));
					}
				}
				// The delegate's textToReplace is registered with the masked form of the added
				// text, as produced by getMaskedTextToAdd.
				action.setMaskedParameter("textToReplace", getMaskedTextToAdd(textToAdd));
				// The result is stored on the delegate and then read back through getResult for
				// the failure check below.
				action.setResult(action.execute());
				if (!action.getResult().isResult()) {
					String msg = "Updating '" + filePath + "' failed : " + action.getResult().getDescription();
					// When the delegate's result carries an exception it is logged and forwarded;
					// otherwise only the description is reported.
					if (action.getResult().getException() != null) {
						_log.error(msg, action.getResult().getException());
						return new BooleanResult(false, msg, action.getResult().getException());
					} else {
						_log.error(msg);
						return new BooleanResult(false, msg);
					}
				}
			}
		} catch (Exception ex) {
			// Any exception from file creation, stream handling or the delegate ends up here as a
			// failure result.
			String msg = "Exception occurred while updating file '" + filePath + "' : " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}
		// Reached only when no earlier return fired.
		return createResult();
	}

	private Result createResult() {
		// The message shows the masked text, including any line separator appended earlier.
		String msg = "Updated file '" + filePath + "' successfully.<br> The added text:<br>[" + getMaskedTextToAdd(textToAdd) + "] ";
		return new BooleanResult(true, msg);
	}

	// region getters and setter

	/**
	 * @return the textToAdd
	 */
	public String getTextToAdd() {
		return textToAdd;
	}

	/**
	 * @param textToAdd
	 *            the textToAdd to set
	 */
	public void setTextToAdd(String textToAdd) {
		this.textToAdd = textToAdd;
	}

	/**
	 * @return the addAfterThisText
	 */
	public String getAddAfterThisText() {
		return addAfterThisText;
	}

	/**
	 * @param addAfterThisText
	 *            the addAfterThisText to set
	 */
	public void setAddAfterThisText(String addAfterThisText) {
		this.addAfterThisText = addAfterThisText;
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath
	 *            the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return the isRegex
	 */
	public boolean isRegex() {
		return isRegex;
	}

	/**
	 * @param isRegex
	 *            the isRegex to set
	 */
	public void setRegex(boolean isRegex) {
		this.isRegex = isRegex;
	}

	/**
	 * @return the createFileIfNotExist
	 */
	public boolean isCreateFileIfNotExist() {
		return createFileIfNotExist;
	}

	/**
	 * @param createFileIfNotExist
	 *            the createFileIfNotExist to set
	 */
	public void setCreateFileIfNotExist(boolean createFileIfNotExist) {
		this.createFileIfNotExist = createFileIfNotExist;

	}

	/**
	 * @return the addTextAtTheBeggining
	 */
	public boolean isAddTextAtTheBeggining() {
		return addTextAtTheBeggining;
	}

	/**
	 * @param addTextAtTheBeggining
	 *            the addTextAtTheBeggining to set
	 */
	public void setAddTextAtTheBeggining(boolean addTextAtTheBeggining) {
		this.addTextAtTheBeggining = addTextAtTheBeggining;
	}

	/**
	 * @return the addWithNewLine
	 */
	public boolean isAddWithNewLine() {
		return addWithNewLine;
	}

	/**
	 * @param addWithNewLine
	 *            the addWithNewLine to set
	 */
	public void setAddWithNewLine(boolean addWithNewLine) {
		this.addWithNewLine = addWithNewLine;
	}

	/**
	 * Returns the masked value of the textToAdd parameter when one exists,
	 * otherwise the given text unchanged.
	 */
	protected String getMaskedTextToAdd(String textToBeAdded) {
		// Replacing the whole string with the masked value makes the method return that masked
		// value whenever it is non-null. Example: text secret123 with masked value *** returns
		// ***.
		if (hasMaskedValue("textToAdd")) {
			String maskedValue = (String) getMaskedValue("textToAdd");
			if (maskedValue != null) {
				textToBeAdded = textToBeAdded.replace(textToBeAdded, maskedValue);
			}
		}
		return textToBeAdded;
	}

}
