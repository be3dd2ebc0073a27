/*
 * Deletes one remote file by the given path through the session FtpAction opened. No directory
 * change happens first, so a relative path resolves against the login directory. A server refusal
 * propagates as FTPException, which FtpAction maps by reply code, e.g. 550 for a missing file or
 * missing permission.
 */
package com.beldevex.platform.shared.executables.actions.ftp;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;

import it.sauronsoftware.ftp4j.FTPClient;

@ActionDescriptor(name = "FTP - Delete File", description = "This action deletes a file from a FTP server.", category="Files / Folders")
public class FtpDeleteFileAction extends FtpAction {
	@ParameterDescriptor(name = "File To Delete", description = "Full path of the file to delete", out = false, in = true, nullable = false, order=6)
	private String fileToDelete = null;

	@Override
	public ActionResult executeAction0(FTPClient client) throws Throwable {
		client.deleteFile(fileToDelete);

		return new ActionResult(true, "File [" + fileToDelete + "] deleted successfully.");
	}
	
	@Override
	public String getOperationName() {
		return "delete file";
	}
}
