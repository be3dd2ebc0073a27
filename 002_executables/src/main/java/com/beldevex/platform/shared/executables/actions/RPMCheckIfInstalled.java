/*
 * Asks the RPM database whether a named package is installed and reports the answer through the
 * wasInstalled output. execute validates the platform and the rpm executable path, runs the query
 * and maps its exit code to installed or not installed. The boolean result is true for both
 * answers and false only when the check itself cannot be carried out.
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

@ActionDescriptor(name = "Check if RPM Package is Installed", description = "This step checks if the specified package is listed in the RPM packages database. The step supports systems that support RPM packages.", category = { "OS.Linux/Unix", "Installation" })
public class RPMCheckIfInstalled extends Action {

	private static final long serialVersionUID = -7588337970565749568L;

	@ParameterDescriptor(description = "The package name to check if isInstalled.", nullable = false, out = false, order = 1)
	private String packageName;

	@ParameterDescriptor(description = "deprecated.", hidden = true, in = true, out = false, defaultValueAsString = "True", order = 2)
	private boolean isInstalled = false;

	// Set only after a query that exits with 0 or 1; the earlier guard failures leave the value
	// from any previous run.
	@ParameterDescriptor(description = "True if the RPM was already installed.", out = true, in = false, order = 2)
	private boolean wasInstalled = false;

	// Checked for being non-empty and for existing on disk before any query runs, not for being
	// executable.
	@ParameterDescriptor(description = "Path to the RPM executable", out = false, defaultValueAsString = "/bin/rpm", order = 3)
	private String rpmExecutablePath = "/bin/rpm";

	// Matched against the running system by UtilsPack.filterOS, which is the first check in
	// execute.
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
			ProcessResponse pr = GeneralLinuxUtils.rpmQuery(packageName,
					rpmExecutablePath);
			_log.debug(pr.getCmd() + ", exit value:  " + pr.getExitValue() + " : " + pr.getOutput() +
					" : " + pr.getError());

			// note: 1 = alternative code for not installed
			// TODO: verify this behavior when more than 1 package is checked
			if (pr.getExitValue() != 0 && pr.getExitValue() != 1) {
				_log.error("Cannot determine whether the package is installed. exit code of " + rpmExecutablePath + " is " + pr.getExitValue());
				return new BooleanResult(false, "Cannot determine whether the package is installed");
			}

			// Exit 0 means installed and 1 means not installed; exit 1 sets wasInstalled false yet
			// execute still returns a true result, while an exit code such as 2 was already turned
			// into a false result above.
			wasInstalled = (pr.getExitValue() == 0);

		} catch (Exception ex) {
			// Any exception from running the query becomes a false result that carries the
			// exception.
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}

		return createResult();
	}

	// Always returns a true result; the installed state appears only in the message and in
	// wasInstalled.
	private Result createResult() {
		String msg = "RPM package " + (wasInstalled ? "is installed" : "is not installed");

		_log.info(msg);
		return new BooleanResult(true, msg);
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

}
