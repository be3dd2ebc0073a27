/*
 * Adds or updates key/value pairs in an INI file. execute validates the file and the key=value
 * rows, then reads the file through a BOMInputStream as UTF-8 and loads it into an Ini object. It
 * puts every row into one section: the configured section, the "?" head-of-file section, or the
 * last section in the file. The stream is closed in finally before storeFile writes the Ini back
 * with the detected byte order mark. When rule is false, createResult then rewrites every " = " in
 * the file to "=" through parseTextEx, and the success message is returned whether or not that
 * rewrite worked.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.ini4j.Ini;

@ActionDescriptor(name = "Manipulate INI File", description = "This action adds or updates an INI file. " +
																"It is possible to update/add keys that belong to a specific " +
																"section, if the ini section is left empty, in case that there are " +
																"other attributes under no section, the attributes will be added to " +
																"the head of the file, otherwise the attributes will be added to the " +
																"last section. The separator between the keys is: \"=\"", category = "OS.Windows.INI Files")
public class ManipulateIniFile extends IniFile {

	/**
	 * Each row must contain "=" or doValidation rejects the whole run; only the first "=" splits
	 * key from value.
	 */
	@ParameterDescriptor(name = "Key Value Array", description = "An array of strings, each string is in the format of 'key=value'.", nullable = false, in = true, out = false, order = 2)
	private String[] keyValueArray;

	/**
	 * Only acted on after the INI is stored: false triggers a text pass that turns "k = 1" into
	 * "k=1".
	 */
	@ParameterDescriptor(name = "Format rule", description = "If the value is true, there are two spaces between the \"=\",the format is like this:\"k = 1\"." + "If the value is false, the format is like this: \"k=1\"", nullable = true, defaultValueAsString = "True", in = true, out = false, order = 2)
	private boolean rule = true;

	private static final long serialVersionUID = 2960996243101524434L;

	private static final String KEY_VALUE_SEPARATOR = "=";

	/**
	 * @see com.beldevex.platform.shared.datamodel.Action#execute()
	 */
	@Override
	public Result execute() {
		BOMInputStream in = null;
		Result result = null;
		FileInputStream fis = null;
		ByteOrderMark bom = null;
		Ini ini;

		try {

			final File iniFile = new File(getINIFilePath());

			// A non-null Result from validation is the failure to report, and execute returns it
			// before opening the file.
			if ((result = doValidation(iniFile)) != null)
				return result;

			fis = new FileInputStream(iniFile);

			// Using org.apache.commons.io.input.BOMInputStream for reading
			// BOM(Byte Order Mark) at the beginning of the file (if exist) -
			// BOM appears in Unicode encoded files and OpenOffice text files
			// (ascii file with UTF-8 encoding).
			// if no BOM exists bomInput.getBOM() will return null.
			in = new BOMInputStream(new BufferedInputStream(fis), false);
			bom = in.getBOM();

			ini = createIniObject();

			// We read the file with UTF-8 charset to make sure we read special
			// characters correctly
			ini.load(new InputStreamReader(in, "UTF-8"));

			// note: if we have "no section" attributes its name is "?".
			final String sectionName = getCurrentSectionName(ini);

			for (final String row : this.keyValueArray) {
				// The limit of 2 keeps later separators in the value, so "path=a=b" stores key
				// "path" with value "a=b".
				final String[] keyValueArray = row.split(KEY_VALUE_SEPARATOR, 2);

				// key was given without value
				final String value = (keyValueArray.length == 1) ? "" : keyValueArray[1];

				// Each put goes to the same sectionName, and a key that already exists there has
				// its value replaced.
				ini.put(sectionName, keyValueArray[0], value);
			}
		} catch (final Exception e) {

			final String msg = "Cannot manipulate the ini file: [" + INIFilePath + "] <br/> Reason:" + e.getMessage();
			_log.error(msg, e);
			return new BooleanResult(false, msg);
		} finally {
			if (in != null) {
				try {
					in.close();

				} catch (final IOException e) {
					_log.error("Exception occurred while closing the ini output stream: " + e.getMessage(), e);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// storeFile runs only after the input stream was closed in finally, and receives the BOM
		// found on read; a non-null Result from it is returned instead of the success result.
		if ((result = storeFile(ini, bom)) != null)
			return result;

		return createResult();
	}

	/**
	 * A non-empty INISectionName always wins. Otherwise "?" is chosen when the file has no
	 * sections at all or already has head-of-file keys, else the last entry of the Ini key set.
	 */
	private String getCurrentSectionName(Ini ini) {
		if (this.INISectionName != null && !this.INISectionName.isEmpty()) {
			return this.INISectionName;
		} else {
			// that means we have head of the file attributes or no attributes
			// at all
			if (ini.size() == 0 || ini.get("?") != null)
				return "?";
			else {
				// get the last section name
				return ini.keySet().toArray()[ini.size() - 1].toString();
			}
		}
	}

	/**
	 * Returns null when every check passes; the first failing check returns its own false result
	 * and stops further checks.
	 */
	public Result doValidation(final File iniFile) {

		Result result = super.doFileValidation(iniFile);
		if (result != null)
			return result;

		// The file checks in doFileValidation run first, so an unusable file is reported before
		// any problem with the rows.
		if (keyValueArray.length == 0) {
			final String msg = "No key-values array given";
			_log.error(msg);
			return new BooleanResult(false, "No key-values array given");
		}

		for (final String row : keyValueArray) {
			if (row.indexOf(KEY_VALUE_SEPARATOR) < 0) {
				final String msg = "Key/Value separator is missing in the line that contains " + row;
				_log.error(msg);
				return new BooleanResult(false, msg);
			}
		}

		return null;
	}

	/*
	 * create a boolean result. by default the output param is true
	 */
	private Result createResult() {
		final boolean out = true;
		// An exception from the rewrite is only printed, and the method still reports success
		// because out stays true.
		if (!rule) {
			try {
				parseTextEx(INIFilePath, " = ", "=", true, "UTF-8", null);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		final String msg = "The INI file [" + INIFilePath + "] was updated successfully";
		return new BooleanResult(out, msg);

	}

	/** Getter/Setter */
	public String[] getKeyValueArray() {
		return keyValueArray;
	}

	public void setKeyValueArray(String[] keyValueArray) {
		this.keyValueArray = keyValueArray;
	}

	@Override
	public String getINISectionName() {
		return INISectionName;
	}

	@Override
	public void setINISectionName(String INISectionName) {
		this.INISectionName = INISectionName;
	}

	/**
	 * Returns true and rewrites the file only when the contents contain textToFind; otherwise it
	 * returns false and writes nothing. maskedValue changes only what the debug log shows, not
	 * what is written.
	 */
	protected boolean parseTextEx(String fileName, String textToFind, String textToReplace, boolean replaceAll, String encoding, String maskedValue) throws Exception {
		File file = new File(fileName);
		String filecontents;
		if (encoding == null || encoding.isEmpty())
			filecontents = FileUtils.readFileToString(new File(fileName));
		else
			filecontents = FileUtils.readFileToString(new File(fileName), encoding);

		String temp = textToFind;
		temp = new NewLineChangeSupport().changeNewLines(temp);
		filecontents = new NewLineChangeSupport().changeNewLines(filecontents);

		String toReplace;
		// Text without line breaks becomes one \Q...\E literal, so " = " from createResult matches
		// exactly and no regex characters in it take effect.
		if (textToFind.indexOf('\n') <= -1 && textToFind.indexOf('\r') <= -1)
			toReplace = "\\Q" + textToFind + "\\E";
		else {
			StringBuffer result = new StringBuffer("\\Q");
			Pattern pattern = Pattern.compile("(\r\n|\n|\r)");
			Matcher matcher = pattern.matcher(Pattern.quote(textToFind));

			// In appendReplacement a backslash escapes the next character, so "\\\\E" in the
			// source comes out as \E, closing the literal before NewLineType.LOCAL_LINE_SEPARATOR
			// and reopening it with \Q after.
			String lineSeparator = "\\\\E" + NewLineType.LOCAL_LINE_SEPARATOR + "\\\\Q";
			while (matcher.find())
				matcher.appendReplacement(result, lineSeparator);
			matcher.appendTail(result);
			result.append("\\E");
			toReplace = result.toString();
			textToFind = new NewLineChangeSupport().changeNewLines(textToFind);
		}
		textToReplace = new NewLineChangeSupport().changeNewLines(textToReplace);
		_log.debug("String fix:  textToFind : IN: " + textToFind + " OUT:" + toReplace);
		if (filecontents.indexOf(textToFind) > -1) {
			// quoteReplacement makes any '$' or '\' in the replacement text literal in replaceAll
			// and replaceFirst.
			String rep1 = Matcher.quoteReplacement(textToReplace);
			_log.debug("File" + filecontents + " str1:" + toReplace + " rep");

			if (maskedValue == null)
				_log.debug("String fix textToReplace stage 1: IN:" + textToReplace + " OUT:" + rep1);
			else {
				String rep1masked = Matcher.quoteReplacement(maskedValue);
				_log.debug("String fix textToReplace stage 1: IN:" + maskedValue + " OUT:" + rep1masked);
			}

			// replaceAll changes every match; otherwise only the first match is replaced. The
			// result is written back with the same encoding given for reading.
			if (replaceAll == true)
				UtilsPack.setContents(file, filecontents.replaceAll(toReplace, rep1), encoding);
			else
				UtilsPack.setContents(file, filecontents.replaceFirst(toReplace, rep1), encoding);
			return true;
		}
		return false;
	}
}
