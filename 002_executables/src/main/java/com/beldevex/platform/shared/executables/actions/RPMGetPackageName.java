/*
 * Reads the package name out of an RPM file with the rpm executable and publishes it through the
 * RPMPackageName output. execute runs a chain of guard checks: supported OS, non-empty executable
 * path, executable present, and RPM file present and a regular file. It then queries the file and
 * fails on a non-zero exit code, and createResult turns the stored name into a successful result.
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

@ActionDescriptor(name = "Retrieve installed RPM package name by RPM file", description = "This step retrieves the RPM package name from an RPM file. "
		+ "The step supports only systems that support RPM packages.", category = { "OS.Linux/Unix", "Installation" })
public class RPMGetPackageName extends Action {

	private static final long serialVersionUID = 2944445987910977836L;

	// Must point to an existing regular file; a directory or missing path fails before rpm is run.
	@ParameterDescriptor(description = "The path to RPM file.", nullable = false, out = false, order = 1)
	private String RPMFilePath;

	// Trimmed stdout of the file query, so surrounding newlines are dropped; if the query prints
	// several lines, all of them stay in this value.
	@ParameterDescriptor(description = "The package name of the installed RPM file.", in = false, out = true, order = 1)
	private String RPMPackageName;

	// Checked for being non-empty and for existing, not for being executable.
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

			// A null path makes this constructor throw NullPointerException, which the catch below
			// turns into a false result.
			File rpmfile = new File(RPMFilePath);
			if (!rpmfile.exists()
					|| !rpmfile.isFile()) {
				msg = "The RPM package is missing or not a file. Using RPMFilePath=" + RPMFilePath;
				_log.error(msg);
				return new BooleanResult(false, msg);
			}

			// TODO: verify and fix this behavior for multiple lines
			ProcessResponse pr = GeneralLinuxUtils.rpmQueryRPMFileName(RPMFilePath, rpmExecutablePath);
			// Assigned before the exit code is checked, so after a failed query this output still
			// holds whatever trimmed stdout the command printed.
			RPMPackageName = pr.getOutput().trim();

			_log.info(pr.getCmd() + ", exit code: " + pr.getExitValue() + " | " + pr.getOutput() + " | " + pr.getError());

			if (pr.getExitValue() != 0) {
				// The failure message joins the command text with trimmed stderr.
				msg = UtilsPack.join(new String[]{pr.getCmd() + " generated errors: ", pr.getError().trim()});
				_log.error(msg);
				return new BooleanResult(false, msg);
			}

		} catch (Exception ex) {
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}

		return createResult();
	}

	// Reached only after a zero exit code, so the result is always true and quotes the stored
	// name.
	private Result createResult() {
		String msg = "RPM package name is " + RPMPackageName;
		_log.info(msg);
		return new BooleanResult(true, msg);
	}

	public void setRPMFilePath(String RPMFilePath) {
		this.RPMFilePath = RPMFilePath;
	}

	public String getRPMFilePath() {
		return RPMFilePath;
	}

	public void setRPMPackageName(String RPMPackageName) {
		this.RPMPackageName = RPMPackageName;
	}

	public String getRPMPackageName() {
		return RPMPackageName;
	}

}
