/*
 * Deletes a remote directory. It changes into it, then either empties it recursively or refuses
 * when a listing shows any entries, and finally returns to root and removes it. The recursion uses
 * the session's current directory as its position, so each descent must be matched by
 * changeDirectoryUp before the emptied subdirectory is deleted.
 */
package com.beldevex.platform.shared.executables.actions.ftp;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

@ActionDescriptor(name = "FTP - Delete Directory", description = "This action deletes a directory from a FTP server.", category="Files / Folders")
public class FtpDeleteDirectoryAction extends FtpAction {
	@ParameterDescriptor(name = "Directory To Delete", description = "Full path of the directory to delete", out = false, in = true, nullable = false, order=6)
	private String dirToDelete = null;
	
	@ParameterDescriptor(name = "Delete Content", description = "If true, all the content of the directory will be deleted. If false, the action will pass only if the directory is empty", out = false, in = true, nullable = true, defaultValueAsString="false", order=7)
	private Boolean deleteRecursively = Boolean.FALSE;

	@Override
	public ActionResult executeAction0(FTPClient client) throws Throwable {
		// Entering first makes a missing path or a non-directory fail with FTPException before
		// anything is deleted.
		client.changeDirectory(dirToDelete);
		
		
		if (Boolean.TRUE.equals(deleteRecursively))
			deleteRecursive(client);
		else {
			FTPFile[] files = client.list();
			// A null or empty listing counts as empty.
			if (files != null && files.length > 0)
				return new ActionResult(false, "Directory [" + dirToDelete + "] is not empty.");
		}
		
		// Moving to root leaves the target directory and resolves dirToDelete from the root, which
		// is why the parameter asks for a full path.
		client.changeDirectory("/");
		client.deleteDirectory(dirToDelete);

		return new ActionResult(true, "Directory [" + dirToDelete + "] deleted successfully.");
	}

	/**
	 * Works relative to the current directory; e.g. for a/x.txt it changes into a, deletes x.txt,
	 * goes up, then removes a.
	 */
	private void deleteRecursive(FTPClient client) throws Exception {
		FTPFile[] files = client.list();
		for (FTPFile file : files) {
			if (file.getType() == FTPFile.TYPE_DIRECTORY) {
				client.changeDirectory(file.getName());
				deleteRecursive(client);
				client.changeDirectoryUp();
				client.deleteDirectory(file.getName());
			} else
				client.deleteFile(file.getName());
		}
	}

	@Override
	public String getOperationName() {
		return "delete directory";
	}
}
