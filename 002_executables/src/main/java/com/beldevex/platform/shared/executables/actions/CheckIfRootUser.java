/*
 * Checks supplied user credentials and reports whether that user's group ID is 0, refusing to run
 * on Windows. execute first delegates to a CheckCredentials action with the same user name and
 * password; only when that action's result is true does it read the returned user's gid. Wrong
 * credentials give a false result with their own message, and any exception gives a false result
 * carrying the exception. createResult then maps the isRoot flag to a true or false BooleanResult.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.linux.struct.User;

@ActionDescriptor(name = "Check if user has root credentials", description = "Checks if the user credentials specified are of a user that belongs to the root group. This step supports Unix/Linux systems only.", category = { "OS.Linux/Unix", "Security" })
public class CheckIfRootUser extends Action {
	@ParameterDescriptor(description = "The user name to verify root rights on.", nullable = false, out = false)
	private String userName;

	@ParameterDescriptor(description = "The user password to verify root rights on.", nullable = false, out = false)
	private Password password;

	// Hidden output set by execute; stays false whenever the credential check fails or throws.
	@ParameterDescriptor(description = "", hidden = true)
	private boolean isRoot = false;
	private static final long serialVersionUID = -7346716553536073852L;

	@Override
	public Result execute() {
		if (UtilsPack.filterOS(new String[] { "windows" })) {
			String osmsg = UtilsPack.join(new String[] { "windows" }, ", ");
			String msg = UtilsPack.join(new String[] { "Incompatible OS. This action is NOT for ", osmsg, " OSes." });
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		try {
			// Cleared first so a true left from an earlier run cannot survive a failed check.
			isRoot = false;
			String msg = "";
			CheckCredentials check_action = new CheckCredentials();
			check_action.setUserName(getUserName());
			check_action.setPassword(getPassword());

			// The nested action's result is stored on it before being read back, so getResult
			// below sees this run's outcome.
			check_action.setResult(check_action.execute());
			if (!check_action.getResult().isResult()) {
				msg = "User credentials are incorrect";
				_log.error(msg);
				return new BooleanResult(false, msg);
			}

			// getUser is read only after the credential check passed, so it describes the user
			// that was just verified.
			User user = check_action.getUser();
			// Group ID 0 means root here, e.g. gid 0 gives true and gid 100 gives false.
			isRoot = (user.getGid().getValue() == 0) ? true : false;

		} catch (Exception ex) {
			String msg = "Exception occurred: " + ex.getMessage();
			_log.error(msg, ex);
			return new BooleanResult(false, msg, ex);
		}

		return createResult();

	}

	// Unlike the process variant, this builds the result without logging it.
	private Result createResult() {
		String msg = isRoot ? "User has root group privileges" : "User is missing root group privileges";

		return new BooleanResult(isRoot, msg);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(Password password) {
		this.password = password;
	}

	public Password getPassword() {
		return password;
	}

}
