/*
 * Uninstalls a named RPM package through the rpm executable and reports the outcome as a
 * BooleanResult. execute first rejects unsupported operating systems, an empty executable path and
 * a missing executable, in that order. It then queries the package, uninstalls it only if the
 * query reports it installed, and queries again to confirm removal. The uninstalled field carries
 * the final outcome and is reset at the start of every run, so a value from an earlier run never
 * leaks into the result.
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

@ActionDescriptor(
		name = "Uninstall RPM package", 
		description = "This step uninstalls the specified RPM package. The step supports only systems that support RPM packages.",
		category = { "OS.Linux/Unix", "Installation" })
public class RPMUnInstall extends Action {
	private static final long serialVersionUID = 4607204782287336986L;

	@ParameterDescriptor(description = "The name of the RPM Package to uninstall.", nullable = false, out = false, order=1)
	private String RPMPackageName;

	// Hidden output flag; it ends true both when the package was absent from the start and when
	// removal was confirmed by a second query.
	@ParameterDescriptor(description = "If uninstalled = true", hidden = true)
	private boolean uninstalled = false;

	@ParameterDescriptor(description = "Path to the RPM executable", out = false, defaultValueAsString="/bin/rpm", order=2)
	private String rpmExecutablePath = "/bin/rpm";

	// Checked by UtilsPack.filterOS before anything else runs, and joined into the error text,
	// giving "Linux, SunOS" when the check fails.
	@ParameterDescriptor(description = "List of supported OSes", hidden = true)
	private static final String[] oses = { "Linux", "SunOS" };

	@Override
	public Result execute() {
		if (!UtilsPack.filterOS(oses)) {
			String osmsg = UtilsPack.join(oses, ", ");
			String msg = UtilsPack.join(new String[] { "Incompatible OS. This action is for ", osmsg, " operating systems only." });
			_log.error(msg);
			return new BooleanResult(false, msg);
		} else if (rpmExecutablePath == null || rpmExecutablePath.isEmpty()) {
			String msg = "\"Rpm Executable Path\" input parameter cannot be empty.";
			_log.error("\"Rpm Executable Path\" input parameter cannot be empty.");
			return new BooleanResult(false, "\"Rpm Executable Path\" input parameter cannot be empty.");
		} else if (!(new File(rpmExecutablePath)).exists()) {
			String msg = "RPM executable \"" + rpmExecutablePath + "\" not found.";
			_log.error(msg);
			return new BooleanResult(false, msg);
		} else {
			try {
				String msg = "";
				// Reset before querying so that a run which returns early still never reports a
				// stale true from an earlier execute.
				uninstalled = false;
				ProcessResponse pr = GeneralLinuxUtils.rpmQuery(RPMPackageName, rpmExecutablePath);
				_log.debug(pr.getCmd() + ", exit value:  " + pr.getExitValue() + " : " + pr.getOutput()
						+ " : " + pr.getError());
				// A zero exit code from the query is taken to mean the package is installed; any
				// other code, whatever its cause, is treated as not installed.
				boolean installed = (pr.getExitValue() == 0);
				if (!installed) {
					uninstalled = true;
					msg = "Package " + RPMPackageName + " is not installed";
					_log.debug(msg);
					// An absent package counts as success, so repeating this action on the same
					// package keeps succeeding.
					return new BooleanResult(uninstalled, msg);
				} else {
					pr = GeneralLinuxUtils.rpmUnInstall(RPMPackageName, rpmExecutablePath);
					_log.info(pr.getCmd() + ", exit code: " + pr.getExitValue() + " | " + pr.getOutput()
							+ " | " + pr.getError());
					// A zero exit code from the uninstall alone is not trusted; the package is
					// queried again and only a non-zero query result marks it as removed.
					if (pr.getExitValue() == 0) {
						pr = GeneralLinuxUtils.rpmQuery(RPMPackageName, rpmExecutablePath);
						_log.debug(pr.getCmd() + ", exit value:  " + pr.getExitValue() + " : "
								+ pr.getOutput() + " : " + pr.getError());
						installed = (pr.getExitValue() == 0);
						if (!installed) {
							uninstalled = true;
							msg = "Package " + RPMPackageName + " was successfully uninstalled";
							_log.debug(msg);
						} else {
							uninstalled = false;
							msg = "Failed to uninstall " + RPMPackageName;
							_log.debug(msg);
						}
					} else {
						// A non-zero uninstall exit code fails the action with the command and its
						// error stream, without a confirming query.
						msg = UtilsPack.join(new String[] { pr.getCmd() + " generated errors: ", pr.getError() });
						_log.error(msg);
						return new BooleanResult(false, msg);
					}
					return new BooleanResult(uninstalled, msg);
				}
			} catch (Exception ex) {
				// Any exception from the rpm calls, including one from a null package name,
				// becomes a false result that carries the exception.
				String msg = "Exception occurred: " + ex.getMessage();
				_log.error(msg, ex);
				return new BooleanResult(false, msg, ex);
			}
		}
	}

	public void setRPMPackageName(String RPMPackageName) {
		this.RPMPackageName = RPMPackageName;
	}

	public String getRPMPackageName() {
		return RPMPackageName;
	}

}
