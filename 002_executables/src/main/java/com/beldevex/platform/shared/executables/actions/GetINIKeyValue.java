/*
 * Reads one key's value from an INI file through INIFileWrapper and stores it in the INIKeyValue
 * output. execute first checks on disk that the path exists, is a regular file and is readable,
 * then loads the file with the chosen encoding, checks the section and then the key, and only then
 * reads the value. Each failed step logs an error and returns an unsuccessful BooleanResult, and
 * unexpected exceptions anywhere are caught by the outer handler and returned the same way.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.ini.INIFileWrapper;
import com.beldevex.platform.shared.util.ini.INIFileWrapperException;

import java.io.File;

@Deprecated
@ActionDescriptor( name = "Get Value from an INI file (deprecated)",
			   description = "This step finds a key in a section of an INI file and returns its value. "
					   + "If the INI file, section or key is missing then the action will fail. "
					   + "If the needed key is not in any section the INI Section Name input can be left blank.") 

public class GetINIKeyValue extends Action {
	@ParameterDescriptor( description = "The path to the INI file.",
						 nullable = false,
						 out = false,
						 order = 1)
	private String INIFilePath;
	
	@ParameterDescriptor( description = "The name of section that contains the key.",
						  out = false,
						  order = 2)
	private String INISectionName;
	
	@ParameterDescriptor( description = "The name of the key to find.",
						  nullable = false,
						  out = false,
						  order = 3)
	private String INIKeyName;
	
	/**
	 * Passed as is to INIFileWrapper; ASCII is used when no other encoding is given.
	 */
	@ParameterDescriptor( description = "Character encoding of ini file.",
			   			  in = true,
			   			  out = false,
			   			  defaultValueAsString = "ASCII",
			   			  order = 4)
	private String encoding = "ASCII";
	
	@ParameterDescriptor( description = "The value of the found key. (ASCII, UTF-8, UTF-16 etc.)",
						  in = false,
						  out = true)
	private String INIKeyValue;
	
	/**
	 * Marked hidden in its descriptor; holds the two OS names Windows and Linux.
	 */
	@ParameterDescriptor(description = "List of supported OSes",
						 hidden = true)
	private String[] oses = { "Windows", "Linux" };

	private static final long serialVersionUID = -8943066277924669420L;

	
	public GetINIKeyValue() {}

	@SuppressWarnings("unused")
	@Override
	public Result execute() {
		// The outer try turns any exception into a failed result, including the
		// NullPointerException the File constructor throws for a null path.
		try {
			File inifile = new File(getINIFilePath());
			if (!inifile.exists()) {
				String msg = "File is missing";
				_log.error("File is missing");
				return new BooleanResult(false, "File is missing");
			}

			if (!inifile.isFile()) {
				String msg = "Resource is not a file";
				_log.error("Resource is not a file");
				return new BooleanResult(false, "Resource is not a file");
			}

			if (!inifile.canRead()) {
				String msg = "File is not readable";
				_log.error("File is not readable");
				return new BooleanResult(false, "File is not readable");
			}

			// The checks above only look at the path; load is what opens and parses the file.
			INIFileWrapper ini = new INIFileWrapper(INIFilePath, encoding);
			
			try {
				ini.load();
			} catch (INIFileWrapperException e) {
				_log.error("Exception encountered: " + e.getMessage(), e);
				//specified encoding is not supported			
				if (e.isCausedBy(Class.forName("java.io.UnsupportedEncodingException"))){
					return new BooleanResult(false, "The specified encoding: '" + encoding + "' is not supported");
				}
				else{
					return new BooleanResult(false, "Could not read the ini file: " + INIFilePath);
				}
			} catch (Exception e) {
				_log.error("Exception encountered: " + e.getMessage(), e);
				return new BooleanResult(false, "Could not read the ini file: " + INIFilePath);
			}
			
			// The section is checked before the key so that a missing section is reported as such;
			// the section name may be null or empty for keys outside any section.
			if (!ini.hasSection(INISectionName)) {
				String msg = "Section " + INISectionName + " is missing";
				_log.error(msg);
				return new BooleanResult(false, msg);
			}

			if (!ini.hasKey(INISectionName, INIKeyName)) {
				String msg;

				// With no section name the message names the root section; for example key Port
				// with a null section gives Key Port in root section is missing.
				if (INISectionName != null && !INISectionName.isEmpty())
					msg = UtilsPack.join(new String[] { "Key ", INIKeyName, " in ", INISectionName, " is missing" });
				else
					msg = UtilsPack.join(new String[] { "Key ", INIKeyName, " in root section is missing" });

				_log.error(msg);
				return new BooleanResult(false, msg);
			}

			INIKeyValue = ini.getValue(INISectionName, INIKeyName);
		} catch (Exception ex) {
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);

		}
		// Reached only after INIKeyValue has been set.
		return createResult();
	}

	private Result createResult() {
		String msg = "Key value retrieved successfully";
		_log.info("Key value retrieved successfully");
		return new BooleanResult(true, "Key value retrieved successfully");
	}

	public String getINIFilePath() {
		return INIFilePath;
	}


	public void setINIFilePath(String iNIFilePath) {
		INIFilePath = iNIFilePath;
	}


	public String getINISectionName() {
		return INISectionName;
	}


	public void setINISectionName(String iNISectionName) {
		INISectionName = iNISectionName;
	}



}
