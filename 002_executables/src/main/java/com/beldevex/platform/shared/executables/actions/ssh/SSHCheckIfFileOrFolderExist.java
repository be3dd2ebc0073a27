/*
 * Reports whether a remote path exists over SSH, judged against whether it was expected to exist.
 * execute validates credentials through the inherited checkInputs and asks
 * ActionsSSHUtils.checkRemoteExistance once with freshly built connection properties. It turns the
 * answer into a BooleanResult whose value means the expectation held.
 */
package com.beldevex.platform.shared.executables.actions.ssh;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ssh.ActionsSSHUtils;
import com.beldevex.platform.shared.utils.ssh.SSHException;

@ActionDescriptor(name = "Check if file or folder exists (SSH)",
		description = "This action checks if a specified path exists on the target host using SSH protocol.",
		category = "SSH")
public class SSHCheckIfFileOrFolderExist extends SSHAction {

	@ParameterDescriptor(description = "The path to the file or folder to check if exists. Either explicit value can be specified or using File Parameter. For windows paths like c:\\dir\\file use pattern /C/dir/file.", nullable = false, out = false)
	private String fullPath;

	@ParameterDescriptor(description = "Indicates whether to expect the file or folder to exist or not, True for exist, False for not exist.", out = false, defaultValueAsString = "true")
	private boolean shouldExist = true;
	private static final long serialVersionUID = 2008551782361105036L;

	@Override
	public Result execute() {
		if (!checkInputs()) {
			return getResult();
		}

		try {
			boolean fileExists = ActionsSSHUtils.checkRemoteExistance(createConnectionProperties(), getFullPath());

			_log.debug("Checked existance of [" + getFullPath() + "], result [" + fileExists + "]");
			// The result value is whether the actual state matches the expected one: with
			// shouldExist false and the path present, the result is false and the message says it
			// exists.
			if (shouldExist) {
				return new BooleanResult(fileExists,
					"The path [" + getFullPath() + "] " + getAdditionalInfoToMsg() + " was expected to exist, and it " +
							(fileExists ? "exists." : "does not exist."));
			} else {
				return new BooleanResult(!fileExists,
					"The path [" + getFullPath() + "] " + getAdditionalInfoToMsg() + " was not expected to exist, and it " +
							(fileExists ? "exists." : "does not exist."));
			}
		} catch (SSHException e) {
			// Any SSHException fails the action whatever shouldExist says, so a lost connection is
			// never read as "does not exist".
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, "Check if file or folder exist (SSH) failed for path [" + getFullPath() + "] " + getAdditionalInfoToMsg() + ", " + e.getMessage(), e);
		}
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public boolean isShouldExist() {
		return shouldExist;
	}

	public void setShouldExist(boolean shouldExist) {
		this.shouldExist = shouldExist;
	}
}
