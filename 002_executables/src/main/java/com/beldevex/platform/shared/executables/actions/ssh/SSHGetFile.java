/*
 * Downloads one remote file to a local path over SSH/SFTP. execute checks credentials, creates the
 * local parent directories when they are missing, then calls ActionsSSHUtils.getFile with fresh
 * connection properties and the preservePermissions flag. Each caught exception is turned into a
 * false BooleanResult rather than thrown.
 */
package com.beldevex.platform.shared.executables.actions.ssh;

import com.jcraft.jsch.JSchException;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ssh.ActionsSSHUtils;
import com.beldevex.platform.shared.utils.ssh.SSHException;

import java.io.File;
import java.io.IOException;

@ActionDescriptor(name = "Get File (SSH)",
		description = "This action will retrieve a file from a remote host using SSH/SFTP protocol.",
		category = "SSH")
public class SSHGetFile extends SSHAction {

	@ParameterDescriptor(description = "The full path of the source file to retrieve from the target host. For windows paths like c:\\dir\\file use pattern /C/dir/file.", out = false, nullable = false)
	private String fullSourceFilePath;

	@ParameterDescriptor(description = "The full path of the destination on the local host.", out = false, nullable = false)
	private String fullTargetFilePath;
	
	@ParameterDescriptor(description = "Determines whether or not to preserve file permissions and owner. " + "Note: Applicable only when transferring files between two POSIX compatible (unix/linux) systems", out = false, defaultValueAsString = "False", nullable = true)
	private boolean preservePermissions = false;
	
	private static final long serialVersionUID = -8023275272476094134L;

	@Override
	public Result execute() {
		if (!checkInputs()) {
			return getResult();
		}

		try {
			// The target path is taken as the full local file name, not as a directory to copy
			// into.
			File targetFile = new File(getFullTargetFilePath());

			// Create the parent folder on the target file if not exists.
			if (!targetFile.getParentFile().exists()) {
				targetFile.getParentFile().mkdirs();
			}

			// The success message is built only after getFile returns without throwing.
			ActionsSSHUtils.getFile(createConnectionProperties(), targetFile, getFullSourceFilePath(), true, preservePermissions);
			String msg = "Successfully retrieved file from [" + getHostName() + ": " + getFullSourceFilePath() + "] to [local: " + getFullTargetFilePath() + "].";

			_log.debug(msg);
			return new BooleanResult(true, msg);
		} catch (SSHException e) {
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, "Failed to retrieve file from [" + getHostName() + ": " + getFullSourceFilePath() + "] to [local: " + getFullTargetFilePath() + "], " + e.getMessage(), e);
		} catch (JSchException e) {
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, "Failed to retrieve file from [" + getHostName() + ": " + getFullSourceFilePath() + "] to [local: " + getFullTargetFilePath() + "], " + e.getMessage());
		} catch (IOException e) {
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, "Failed to copy permissions from [" + getHostName() + ": " + getFullSourceFilePath() + "] and set to [local: " + getFullTargetFilePath() + "], ");
		} catch (InterruptedException e) {
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, "Failed to copy permissions from [" + getHostName() + ": " + getFullSourceFilePath() + "] and set to [local: " + getFullTargetFilePath() + "], ");
		}
	}

	public String getFullSourceFilePath() {
		return fullSourceFilePath;
	}

	public void setFullSourceFilePath(String fullSourceFilePath) {
		this.fullSourceFilePath = fullSourceFilePath;
	}

	public String getFullTargetFilePath() {
		return fullTargetFilePath;
	}

	public void setFullTargetFilePath(String fullTargetFilePath) {
		this.fullTargetFilePath = fullTargetFilePath;
	}
}
