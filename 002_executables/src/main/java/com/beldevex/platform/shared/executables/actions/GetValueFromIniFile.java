/*
 * Looks up one key in an INI file and returns its value in INIKeyValue. execute uses the IniFile
 * helpers in order: doFileValidation on the path, then createIniObject for a parser with a global
 * section. It loads the file as UTF-8 after BOMInputStream removes a leading UTF-8 byte order
 * mark. The search uses INISectionName, or the global section when that is null or empty. An
 * absent named section, a missing key or a key without a value each give a false BooleanResult,
 * and any exception is caught and reported the same way.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.input.BOMInputStream;
import org.ini4j.Ini;

@ActionDescriptor(name = "Get Value from an INI file", 
description = "This step retrieves a value for a specific key within a section of an INI file. " +
		"if the ini section is left empty, in case that there are other attributes under no section, the attributes will be added to the head of the file, " +
		"otherwise the attributes will be added to the last section. The separator between the keys is: \"=\"",
category = "OS.Windows.INI Files")
public class GetValueFromIniFile extends IniFile {
	private static final long serialVersionUID = -3709217663015319491L;

	@ParameterDescriptor(description = "The name of the key in the file.", nullable = false, in = true, out = false, order = 3)
	private String INIKeyName;

	/**
	 * Output only; it is left unchanged by every failure that happens before the lookup below.
	 */
	@ParameterDescriptor(description = "The retrieved value of the key", in = false, out = true)
	private String INIKeyValue;

	public Result execute() {
		FileInputStream fis = null;
		Ini ini = null;
		BOMInputStream in = null;
		try {
			File iniFile = new File(getINIFilePath());
			Result result = doFileValidation(iniFile);
			if (result != null)
				return result;

			fis = new FileInputStream(iniFile);
			in = new BOMInputStream(new BufferedInputStream(fis), false);
			ini = createIniObject();
			ini.load(new InputStreamReader(in, "UTF-8"));

			// With no section name or an empty one, the key is looked up in the global section.
			String currentSectionName = INISectionName != null && !INISectionName.isEmpty() ? INISectionName : DEFAULT_SECTION;
			// Only a named section is checked here; the global section is covered by the key check
			// below, which treats a missing section as a missing key.
			result = doSectionValidation(ini);
			if (result != null)
				return result;

			// Check if key exists for section
			
			boolean keyExistsInSection = ini.get(currentSectionName) != null ? ini.get(currentSectionName).containsKey(INIKeyName) : false;
			// keyExistsInSection is false both when the section is absent and when the key is
			// absent from it. In the message the global section appears as empty brackets.
			if (!keyExistsInSection) {
				String msg = "The key: [" + INIKeyName + "] does not exist in the section: [" + (currentSectionName.equals(DEFAULT_SECTION) ? "" : currentSectionName) + "] in the ini file [" + INIFilePath
						+ "]";
				_log.info(msg);
				return new BooleanResult(false, msg);
			}

			// A key that appears without a value, which the parser accepts because createIniObject
			// enables empty options, passes the key check but comes back null here.
			INIKeyValue = ini.get(currentSectionName, INIKeyName);
			if (INIKeyValue == null) {
				String msg = "There is no value for the key: [" + INIKeyName + "] in the section: [" + (currentSectionName.equals(DEFAULT_SECTION) ? "" : currentSectionName) + "] for the ini file ["
						+ INIFilePath + "] ";
				_log.info(msg);
				return new BooleanResult(false, msg);
			}
			return createResult(currentSectionName);
		} catch (Exception e) {
			String msg = "Cannot retrieve entry value: " + e.getMessage();
			_log.error(msg, e);
			return new BooleanResult(false, msg);
		} finally {
			// Closing the BOM stream also closes the buffered stream and the FileInputStream it
			// wraps, so fis needs no separate close.
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					_log.error("Exception occurred while closing the ini output stream: " + e.getMessage(), e);
				}
		}
	}
	

	/**
	 * Returns null when the caller should go on; a non-null result is the failure to return.
	 * Without a section name, nothing is checked.
	 */
	private Result doSectionValidation(Ini ini) {
		if (INISectionName != null && !INISectionName.isEmpty())
			if (ini.get(INISectionName) == null)
				return new BooleanResult(false, "The section: [" + INISectionName + "] does not exist in the ini file: [" + INIFilePath + "]");
		return null;
	}

	/**
	 * Builds the success message, showing the global section as [] rather than its internal name.
	 */
	private Result createResult(String currentSectionName) {
		String msg = "The value: [" + INIKeyValue + "] for the key: [" + INIKeyName + "] in section: [" + (currentSectionName.equals(DEFAULT_SECTION) ? "" : currentSectionName) + "] was found";
		return new BooleanResult(true, msg);
	}

	public String getINIKeyName() {
		return INIKeyName;
	}

	public void setINIKeyName(String INIKeyName) {
		this.INIKeyName = INIKeyName;
	}

	public String getINIKeyValue() {
		return INIKeyValue;
	}

	public void setINIKeyValue(String INIKeyValue) {
		this.INIKeyValue = INIKeyValue;
	}
}
