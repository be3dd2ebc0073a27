/*
 * Uploads one local file to a remote path over SSH/SFTP, optionally converting its line endings on
 * the remote side afterwards. execute validates credentials, rejects a missing or directory
 * source, and probes the remote target folder. It then uploads with ActionsSSHUtils.putFile and,
 * when convertDosToUnix is true, runs dos2unix on the uploaded file. The probe, the upload and the
 * conversion each get their own properties from createConnectionProperties, and an SSHException in
 * any of them becomes a false BooleanResult.
 */
package com.beldevex.platform.shared.executables.actions.ssh;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ssh.ActionsSSHUtils;
import com.beldevex.platform.shared.utils.ssh.SSHException;

import java.io.File;

@ActionDescriptor(name = "Put File (SSH)",
		description = "This action will copy a file to a remote host using SSH/SFTP protocol.",
		category = "SSH")
public class SSHPutFile extends SSHAction {

	@ParameterDescriptor(description = "The full path of the source file on the local host. For windows paths like c:\\dir\\file.", out = false, nullable = false)
	private String fullSourceFilePath;

	@ParameterDescriptor(description = "The full path of the target file to put on the target host.", out = false, nullable = false)
	private String fullTargetFilePath;

    @ParameterDescriptor(
            name = "Convert format to Unix",
            description = "Converts plain text files in DOS format to UNIX format." +
                    "If you transfer plain text file from Windows to Linux/Unix," +
                    "please set this to true to covert line breaks to Unix format.",
            out = false,
            nullable = true,
            order = 60)
    private Boolean convertDosToUnix = false;


    private static final long serialVersionUID = -797444521096100916L;

	@Override
	public Result execute() {
		if (!checkInputs()) {
			return getResult();
		}

		File sourceFile = new File(fullSourceFilePath);
		// Only an existing entry that is not a directory passes; this is checked before any
		// connection is made.
		if (!sourceFile.exists() || sourceFile.isDirectory()) {
			return new BooleanResult(false, "Source file ["
					+ getFullSourceFilePath() + "] is a directory or does not exist!");
		}

		String targetFolder = getFullTargetFilePath();
        // The remote path is split on "/" regardless of the local platform's separator.
        String fileSeparator = "/";
		// Keeps everything up to and including the last slash: "/opt/app/run.sh" has its last
		// slash at index 8, giving "/opt/app/"; a path with no slash gives "".
		targetFolder = targetFolder.substring(0, targetFolder.lastIndexOf(fileSeparator) + 1);
		try {
			boolean folderExists = ActionsSSHUtils.checkRemoteExistance(createConnectionProperties(), targetFolder);

			_log.debug("Checked existance of [" + targetFolder + "], result [" + folderExists + "]");
		} catch (SSHException e) {
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, "Check if folder exist (SSH) failed for path [" + getFullTargetFilePath() + "] " + getAdditionalInfoToMsg() + ", " + e.getMessage(), e);
		}

		try {
			ActionsSSHUtils.putFile(
								createConnectionProperties(),
								new File(getFullSourceFilePath()),
								getFullTargetFilePath(),
								true);

			// convertDosToUnix is a Boolean, so a null value here is treated as false.
			if(Boolean.TRUE.equals(convertDosToUnix)){
				StringBuilder stdOut = new StringBuilder();
				StringBuilder errOut = new StringBuilder();
				// quote the path so the remote shell treats it as a single literal argument
				String quotedTarget = "'" + getFullTargetFilePath().replace("'", "'\\''") + "'";
				// Runs only after a successful upload; if it throws SSHException, the catch below
				// reports a failed put even though the file was already copied.
				ActionsSSHUtils.executeSSHCommand(createConnectionProperties(), "dos2unix -k " + quotedTarget, stdOut, errOut, 0, null, null);
			}
			String msg = "Successfully put file from [local: " + getFullSourceFilePath() + "] to [" + getHostName() + ": " + getFullTargetFilePath() + "].";

			_log.debug(msg);
			return new BooleanResult(true, msg);
		} catch (SSHException e) {
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, "Failed to put file from [local: " + getFullSourceFilePath() + "] to [" + getHostName() + ": " + getFullTargetFilePath() + "], " + e.getMessage(), e);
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
