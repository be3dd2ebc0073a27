/*
 * Shared base for the INI-file actions. It holds the file path and section parameters and supplies
 * the parser setup, a check before reading and a routine that writes the file back. Subclasses
 * call doFileValidation before opening the file and return any non-null result as their own.
 * storeFile follows the same rule and returns null on success.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.io.ByteOrderMark;
import org.ini4j.Ini;

public abstract class IniFile extends Action {
	private static final long serialVersionUID = 1L;

	@ParameterDescriptor(name = "INI File Path", description = "The path to the INI file.", nullable = false, in = true, out = false, order = 1)
	protected String INIFilePath;

	@ParameterDescriptor(name = "INI Section", description = "The name of the INI section that contains the keys.", in = true, out = false, order = 4)
	protected String INISectionName;

	/**
	 * The parser's default name for its global section, which holds entries placed before any
	 * section header; subclasses use it as the section name when none is given.
	 */
	protected static final String DEFAULT_SECTION = "?";

	/**
	 * Empty sections are kept, keys before the first header go to the global section, and keys
	 * without a value are allowed. Escaping is off so backslashes such as those in Windows paths
	 * stay literal; comments are kept and no header comment is written.
	 */
	protected Ini createIniObject() {
		Ini ini = new Ini();
		ini.getConfig().setEmptySection(true);
		ini.getConfig().setGlobalSection(true);
		ini.getConfig().setEmptyOption(true);
		ini.getConfig().setHeaderComment(false);
		ini.getConfig().setEscapeNewline(false);
		ini.getConfig().setEscape(false);
		ini.getConfig().setComment(true);
		return ini;
	}

	/**
	 * Both checks are needed: exists catches a wrong path, and isFile rejects a directory. A
	 * return of null means the caller may open the file.
	 */
	protected Result doFileValidation(File iniFile) {
		if (!iniFile.exists()) {
			String msg = "The file [" + INIFilePath + "] is missing";
			_log.error(msg);
			return new BooleanResult(false, msg);
		}

		if (!iniFile.isFile()) {
			String msg = "The resource [" + INIFilePath + "] is not a file";
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		return null;
	}

	/**
	 * FileOutputStream replaces the whole file. A non-null bom is written as raw bytes before the
	 * writer is wrapped around the stream, so it comes ahead of the UTF-8 text. Throwable is
	 * caught, so any failure becomes a false result instead of propagating.
	 */
	protected Result storeFile(Ini ini, ByteOrderMark bom) {
		OutputStreamWriter osw = null;
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(getINIFilePath());
			if (bom != null) {
				fout.write(bom.getBytes());
			}
			osw = new OutputStreamWriter(new BufferedOutputStream(fout), "UTF-8");
			ini.store(osw);
		} catch (Throwable e) {

			String msg = "Cannot store ini data in file: " + e.getMessage();
			_log.error(msg, e);
			return new BooleanResult(false, msg);
		} finally {
			// Closing osw flushes the buffered text into fout, so it has to come first; closing
			// fout again afterwards does no harm.
			if (osw != null)
				try {
					osw.close();
				} catch (IOException e) {
					_log.error("Exception occurred while closing the ini output stream writer: " + e.getMessage(), e);
				}
			if (fout != null)
				try {
					fout.close();
				} catch (IOException e) {
					_log.error("Exception occurred while closing the ini file output stream: " + e.getMessage(), e);
				}
		}
		return null;
	}

	public String getINIFilePath() {
		return INIFilePath;
	}

	public void setINIFilePath(String INIFilePath) {
		this.INIFilePath = INIFilePath;
	}

	public String getINISectionName() {
		return INISectionName;
	}

	public void setINISectionName(String INISectionName) {
		this.INISectionName = INISectionName;
	}

}
