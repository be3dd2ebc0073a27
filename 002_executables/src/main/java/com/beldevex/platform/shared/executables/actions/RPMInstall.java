/*
 * Installs an RPM file unless its package is already present, and publishes the package name
 * through RPMPackageName. After the shared guard checks, execute reads the package name from the
 * file and looks that name up in the RPM database, returning success at once if it is found.
 * Otherwise it runs the install, queries again, and counts the package as installed only if that
 * second query exits with 0. installedSuccessfully carries the outcome of these steps into
 * createResult.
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

@ActionDescriptor(name = "Install RPM package", description = "This step installs the specified RPM package. If the package installation finished successfully the name of the installed package will be set in the RPM Package Name output. The step supports only systems that support RPM packages.", category = { "OS.Linux/Unix", "Installation" })
public class RPMInstall extends Action {

	private static final long serialVersionUID = -443331945651907265L;

	// Must be an existing regular file; it is used both to read the package name and as the
	// install argument.
	@ParameterDescriptor(description = "The path to the RPM package to install.", nullable = false, out = false, order = 1)
	private String RPMPackagePath;

	@ParameterDescriptor(description = "The RPM package name of the package contained in the specified RPM file.", in = false, out = true, order = 1)
	private String RPMPackageName;

	// Hidden parameter; it is reset inside the try, so the OS and executable checks return before
	// the reset and leave any earlier value.
	@ParameterDescriptor(description = "Indicates whether the RPM package installation finished successfully.", hidden = true)
	private boolean installedSuccessfully = false;

	@ParameterDescriptor(description = "Path to the RPM executable", out = false, defaultValueAsString = "/bin/rpm", order = 2)
	private String rpmExecutablePath = "/bin/rpm";

	@ParameterDescriptor(description = "List of supported OSes", hidden = true)
	private static final String[] oses = new String[]{"Linux", "SunOS"};

	public Result execute() {

		if (!UtilsPack.filterOS(oses)) {
			String osmsg = UtilsPack.join(oses, ", ");
			String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ", osmsg, " operating systems only."});
			_log.error(msg);
			return new BooleanResult(false, msg);

		}
		if (rpmExecutablePath == null || rpmExecutablePath.isEmpty()) {
			String msg = "\"Rpm Executable Path\" input parameter cannot be empty.";
			_log.error("\"Rpm Executable Path\" input parameter cannot be empty.");
			return new BooleanResult(false, "\"Rpm Executable Path\" input parameter cannot be empty.");
		}
		File rfile = new File(rpmExecutablePath);
		if (false == rfile.exists()) {
			String msg = "RPM executable \"" + rpmExecutablePath + "\" not found.";
			_log.error(msg);
			return new BooleanResult(false, msg);

		}

		try {
			String msg = "";
			// Reset so that a failure later in this run never reports an earlier run's success.
			installedSuccessfully = false;

			// A null path throws NullPointerException here, which the catch turns into a false
			// result.
			File rpmfile = new File(RPMPackagePath);
			if (!rpmfile.exists()
					|| !rpmfile.isFile()) {
				msg = "The RPM package is missing or not a file. Using RPMPackagePath=" + RPMPackagePath;
				_log.error(msg);
				return new BooleanResult(false, msg);
			}

			ProcessResponse pr = GeneralLinuxUtils.rpmQueryRPMFileName(RPMPackagePath,
					rpmExecutablePath);	   // TODO: make sure that works when more than 1 package is output.
			_log.info(pr.getCmd() + ", exit code: " + pr.getExitValue() + " | " + pr.getOutput() + " | " + pr.getError());

			// A failed name query stops before any database query or install; the message carries
			// stderr untrimmed.
			if (pr.getExitValue() != 0) {
				msg = UtilsPack.join(new String[]{pr.getCmd() + " generated errors: ", pr.getError()});
				_log.error(msg);
				return new BooleanResult(false, msg);
			}

			// This trimmed stdout is the name used for both database queries below; if rpm prints
			// more than one line, the whole text is passed on as a single name.
			RPMPackageName = pr.getOutput().trim();
			_log.info("Got package name from RPM. It is " + RPMPackageName);

			pr = GeneralLinuxUtils.rpmQuery(RPMPackageName, rpmExecutablePath);
			// TODO: verify output is correct (exit code 0 of rpm command may only
			// indicate that the rpm is done)
			_log.debug(pr.getCmd() + ", exit value:  " + pr.getExitValue() + " : " + pr.getOutput() +
					" : " + pr.getError());
			installedSuccessfully = (pr.getExitValue() == 0);

			// An already installed package skips the install and yields a true result with the
			// same wording as a fresh install.
			if (installedSuccessfully) {
				//the RPM was already installed
				_log.debug("Package appears to be installed");
				return createResult();
			}

			// Installs from the file path, not the name; a non-zero exit fails with both stderr
			// and stdout in the message.
			pr = GeneralLinuxUtils.rpmInstall(RPMPackagePath,
					rpmExecutablePath);
			_log.info(pr.getCmd() + ", exit code: " + pr.getExitValue() + " | " + pr.getOutput() + " | " + pr.getError());

			if (pr.getExitValue() != 0) {
				msg = UtilsPack.join(new String[]{pr.getCmd() + ", errors: ", pr.getError() + ", stdout: " + pr.getOutput()});
				_log.error(msg);
				return new BooleanResult(false, msg);
			}

			// The install exit code alone is not enough; the package must also show up in the
			// database afterwards, so an install exit of 0 followed by an exit of 1 here gives a
			// false result.
			pr = GeneralLinuxUtils.rpmQuery(RPMPackageName, rpmExecutablePath);
			_log.debug(pr.getCmd() + ", exit value:  " + pr.getExitValue() + " : " + pr.getOutput() +
					" : " + pr.getError());
			installedSuccessfully = (pr.getExitValue() == 0);

			if (false == installedSuccessfully) {
				msg = UtilsPack.join(new String[]{pr.getCmd() + " generated errors: ", pr.getError()});
				_log.error(msg);
				return new BooleanResult(false, msg);
			}

			if (installedSuccessfully) {
				_log.info("Package " + RPMPackageName + " appears to be installedSuccessfully");
			} else {
				_log.warn("Failed to install package " + RPMPackageName);
			}

		} catch (Exception ex) {
			// Any exception in the steps above becomes a false result with the exception attached.
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}

		return createResult();
	}

	// Both callers reach it with installedSuccessfully true, so it returns a true result with the
	// success wording.
	private Result createResult() {

		String msg = "RPM package " + RPMPackageName + (installedSuccessfully ? " was installed successfully" : " failed to install");
		_log.info(msg);
		return new BooleanResult(installedSuccessfully, msg);
	}

	public void setRPMPackagePath(String RPMPackagePath) {
		this.RPMPackagePath = RPMPackagePath;
	}

	public String getRPMPackagePath() {
		return RPMPackagePath;
	}

	public void setRPMPackageName(String RPMPackageName) {
		this.RPMPackageName = RPMPackageName;
	}

	public String getRPMPackageName() {
		return RPMPackageName;
	}
}
