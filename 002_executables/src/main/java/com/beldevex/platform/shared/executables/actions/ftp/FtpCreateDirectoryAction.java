/*
 * Creates one remote directory. Once FtpAction has connected, executeAction0 optionally changes
 * into the base directory and then creates newDirName relative to wherever that leaves the
 * session.
 */
package com.beldevex.platform.shared.executables.actions.ftp;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;

import it.sauronsoftware.ftp4j.FTPClient;

@ActionDescriptor(name = "FTP - Create Directory", description = "This action creates a directory on a FTP server.", category="Files / Folders")
public class FtpCreateDirectoryAction extends FtpAction {
	
	@ParameterDescriptor(name = "New Folder Name", description = "The folder to create", out = false, in = true, nullable = false, order=6)
	private String newDirName = null;
	
	@ParameterDescriptor(name = "Base Directory", description = "Parent directory to which create the folder into. Leave empty to use root directory", out = false, in = true, nullable = true, order=7)
	private String baseDirectory = null;
	

	@Override
	public String getOperationName() {
		return "create directory";
	}

	@Override
	public ActionResult executeAction0(FTPClient client) throws Throwable {
		// A null or empty base skips the change, so newDirName is resolved against the directory
		// the login left the session in.
		if (baseDirectory != null && !baseDirectory.isEmpty())
			client.changeDirectory(baseDirectory);

		// A server refusal propagates as FTPException, which FtpAction maps by reply code, e.g.
		// 521 for an existing name.
		client.createDirectory(newDirName);

		return new ActionResult(true, "Directory [" + newDirName + "] created successfully.");
	}

}
