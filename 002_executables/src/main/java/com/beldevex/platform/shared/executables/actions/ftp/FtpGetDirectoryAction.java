/*
 * Copies a remote directory tree into an existing local folder. It checks the local destination,
 * changes into the source on the server and mirrors the server's resulting current path under the
 * destination. It then walks the tree, creating local folders and downloading files. The walk uses
 * the session's current directory as its position, descending with changeDirectory and returning
 * with changeDirectoryUp after each subtree.
 */
package com.beldevex.platform.shared.executables.actions.ftp;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;

@ActionDescriptor(name = "FTP - Get Directory", description = "This action retrieves a directory from a remote FTP server.", category = "Files / Folders")
public class FtpGetDirectoryAction extends FtpAction {

	private static final long serialVersionUID = 2L;

	@ParameterDescriptor(name = "Source Directory", description = "Directory to retrieve", out = false, in = true, nullable = false, order = 6)
	private String sourceDir;

	@ParameterDescriptor(name = "Destination Directory", description = "Name of the directory in destination (full path is required).", out = false, in = true, nullable = false, order = 7)
	private String destinationDir;

	@ParameterDescriptor(name = "Transfer Type", description = "When a transfer is binary the file is treated as a binary stream, and it is stored by the target machine as it is received from the source. A textual data transfer, instead, treats the transferred file as a character stream, performing charset transformation", out = false, in = true, nullable = true, defaultValueAsString = "Auto Detect", order = 8)
	private DataTransferType transferType = DataTransferType.Auto_Detect;

	@Override
	public ActionResult executeAction0(FTPClient client) throws Throwable {
		File destination = new File(destinationDir);
		// Both local checks fail fast with a result instead of an exception, before any server
		// command beyond login.
		if (!destination.exists())
			return new ActionResult(false, "Cannot find destination folder [" + destinationDir + "]");
		if (!destination.isDirectory())
			return new ActionResult(false, destinationDir + " is not a directory");
		try {
			client.changeDirectory(sourceDir);
		} catch (FTPException e) {
			// Wrapping in RuntimeException skips FtpAction's reply-code mapping, so this message
			// reaches the user through the catch-all.
			throw new RuntimeException("Cannot find directory [ " +
									   sourceDir + "]. Please make sure that the directory exist,"
									   + " its not a file or link, and the user has permissions.", e);
		}

		String currDirOnFTP = client.currentDirectory();
		// The full server path is appended, e.g. destination "/backup" and current directory
		// "/pub/docs" give "/backup/pub/docs".
		File newLocalFolder = new File(destinationDir, currDirOnFTP);

		// mkdirs returns false when the folder already exists, so the exists check tells an
		// existing folder apart from a real failure.
		if (!newLocalFolder.mkdirs() && !newLocalFolder.exists())
			throw new RuntimeException("Cannot create local folder [" + currDirOnFTP + "] under [" + destinationDir + "]");

		// Set once here, so every file in the walk uses the same transfer type.
		client.setType(transferType.getTransferType());
		downloadFilesRecursively(newLocalFolder, client);

		return new ActionResult(true, "Directory " + sourceDir + " downloaded to " + destination.getAbsolutePath());
	}

	private void downloadFilesRecursively(File newLocalFolder, FTPClient client) throws Exception {
		FTPFile[] files = client.list();
		for (FTPFile file : files) {
			File newLocalFile = new File(newLocalFolder, file.getName());

			if (file.getType() == FTPFile.TYPE_DIRECTORY) {

				// mkdir returns false for an existing entry; isDirectory accepts an existing
				// folder but rejects a same-named file.
				if (!newLocalFile.mkdir() && !newLocalFile.isDirectory())
					throw new RuntimeException("Cannot create local folder [" + newLocalFile.getAbsolutePath());
				client.changeDirectory(file.getName());
				downloadFilesRecursively(newLocalFile, client);
				client.changeDirectoryUp();
			} else {
				// Downloads relative to the current remote directory, with no progress listener.
				client.download(file.getName(), newLocalFile);
			}
		}
	}

	@Override
	public String getOperationName() {
		// Same name as FtpGetAction, so error messages read "download file" here too.
		return "download file";
	}

}
