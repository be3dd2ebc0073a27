/*
 * Reports whether the process running this step has effective group ID 0, and refuses to run on
 * Windows. execute reads the effective gid through LinuxFunctions, stores it and the derived
 * isRoot flag in fields, and createResult turns them into a logged BooleanResult. Any exception
 * while reading the gid yields a false result carrying that exception.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.LocalAction;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.LinuxFunctions;

@Deprecated
@ActionDescriptor(name = "Check if Beldevex Agent has Root Permissions (deprecated)", description = "This step checks if the process that this step runs in has root permissions. This step supports Unix/Linux systems only.")
public class CheckIfRootCurrentProcess extends LocalAction {

	/**
	 * Hidden output of the check; true only when the last read gid was 0.
	 */
	@ParameterDescriptor(description = "", hidden = true)
	private boolean isRoot = false;

	@ParameterDescriptor(description = "GID of the current process", hidden = true)
	private long gid;
	private static final long serialVersionUID = 6373925791235880475L;

	@Override
	public Result execute() {
		if (UtilsPack.filterOS(new String[] { "windows" })) {
			String osmsg = UtilsPack.join(new String[] { "windows" }, ", ");
			String msg = UtilsPack
					.join(new String[] { "Incompatible OS. This action is NOT for ", osmsg, " OSes." });
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		try {
			// Reset before the read so the hidden field does not keep a true from an earlier run
			// if this read throws.
			isRoot = false;
			gid = LinuxFunctions.getCurrentProcessEGid().getEffective_gid().getValue();
			// Only gid 0 counts as root, e.g. gid 0 gives true and gid 1000 gives false.
			isRoot = (gid == 0) ? true : false;
		} catch (Exception ex) {
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}

		return createResult();

	}

	/**
	 * Logs the gid alongside the message so a false result can be traced to the exact group ID
	 * read.
	 */
	private Result createResult() {
		String msg = isRoot ? "Process has root group privileges" : "Process is missing root group privileges";
		_log.info(msg + " gid=" + gid);
		return new BooleanResult(isRoot, msg);
	}

}
