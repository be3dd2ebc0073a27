/*
 * Changes the mode of a file or folder on non-Windows hosts by running chmod through
 * GeneralLinuxUtils, optionally recursively. execute resolves the path, returns early when it does
 * not exist, builds the chmod argument list from mode and the canonical path, and treats a
 * positive exit code as failure. Exceptions, including path resolution errors, give a false result
 * with a fixed message. createResult reports success with the requested mode and path.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.GeneralLinuxUtils;
import com.beldevex.platform.shared.util.linux.struct.ProcessResponse;

import java.io.File;

@ActionDescriptor(name = "Change mode of file or folder", description = "This step performs a change mode operation on the specified file or folder. This step supports Unix/Linux systems only.", category = "Files / Folders")
public class Chmod extends Action {

	@ParameterDescriptor(description = "The path to the file or folder to change mode on. Either explicit value can be specified or using File Parameter.", nullable = false, out = false)
	private String fileOrFolderPath;

	/**
	 * Decides the result for a missing path: true returns false, false returns true.
	 */
	@ParameterDescriptor(description = "Indicates whether to return false if path is invalid.", defaultValueAsString = "True", out = false)
	private boolean failIfNotExist = true;

	/**
	 * Sent to chmod as the int's decimal digits, e.g. 755 becomes the argument "755", which chmod
	 * reads as an octal mode.
	 */
	@ParameterDescriptor(description = "The mode number to change the file or folder to. Refer to the Unix/Linux 'chmod' command for more details.", nullable = false, out = false)
	private int mode;

	@ParameterDescriptor(description = "Indicates whether to apply the changed mode recursively on a folder, included files and sub-folders.", defaultValueAsString = "False", out = false)
	private boolean changeRecursively = false;

	private static final long serialVersionUID = -3553462163882490017L;

	@Override
	public Result execute() {

		// Windows hosts are refused before the path is touched.
		if (UtilsPack.filterOS(new String[] { "windows" })) {
			String osmsg = UtilsPack.join(new String[] { "windows" }, ", ");
			String msg = UtilsPack
					.join(new String[] { "Incompatible OS. This action is NOT for ", osmsg, " OSes." });
			_log.error(msg);
			return new BooleanResult(false, msg);
		}

		try {

			// getCanonicalPath can throw an IOException, which the catch below reports as a chmod
			// failure.
			File res = new File(fileOrFolderPath);
			_log.debug("Path: " + res.getCanonicalPath());

			// A missing target returns before chmod runs, e.g. failIfNotExist true gives a false
			// result.
			if (!res.exists()) {
				_log.info("Target is missing");
				return new BooleanResult(!failIfNotExist, "Target is missing");
			}

			ProcessResponse pr;

			// "-R" precedes the mode so chmod applies it to the folder and everything under it.
			if (changeRecursively)
				pr = GeneralLinuxUtils.chmod(
						new String[] { "-R", String.valueOf(mode), res.getCanonicalPath() });
			else
				pr = GeneralLinuxUtils.chmod(
						new String[] { String.valueOf(mode), res.getCanonicalPath() });

			// Only a positive exit code is reported as failure; the result then shows the command
			// run and its error output.
			if (pr.getExitValue() > 0) {
				String msg = "Error:" + pr.getError();
				_log.error(msg);
				return new BooleanResult(false, pr.getCmd() + "\n" + msg);
			}

		} catch (Exception ex) {
			String msg = "Exception occurred trying to execute chmod utility";
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}

		return createResult();
	}

	/**
	 * Uses the path as given, not the canonical form that was passed to chmod.
	 */
	private Result createResult() {
		String msg;
		StringBuilder sb = new StringBuilder();
		sb.append("Mode " + getMode() + " applied at path " + fileOrFolderPath);
		msg = "Finished successfully: " + sb.toString();
		return new BooleanResult(true, msg);
	}

	public String getFileOrFolderPath() {
		return fileOrFolderPath;
	}

	public void setFileOrFolderPath(String fileOrFolderPath) {
		this.fileOrFolderPath = fileOrFolderPath;
	}

	/**
	 * The getter and setter take the boxed Boolean, while the field is a primitive boolean.
	 */
	public Boolean getFailIfNotExist() {
		return failIfNotExist;
	}

	public void setFailIfNotExist(Boolean failIfNotExist) {
		this.failIfNotExist = failIfNotExist;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean getChangeRecursively() {
		return changeRecursively;
	}

	public void setChangeRecursively(boolean changeRecursively) {
		this.changeRecursively = changeRecursively;
	}

}
