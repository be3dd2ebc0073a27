/*
 * Downloads one remote file to a local path. It optionally creates missing local parent folders
 * and turns a directory destination into a file named after the source. It then sets the transfer
 * type and downloads with itself as the transfer listener. The listener callbacks add up bytes in
 * transient counters, which executeAction0 resets each run, and use them to thin out progress
 * logging. On a 550 reply the local destination is deleted before the exception is rethrown to
 * FtpAction.
 */
package com.beldevex.platform.shared.executables.actions.ftp;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.File;

@ActionDescriptor(name = "FTP - Get File", description = "This action retrieves a file from a remote FTP server.", category = "Files / Folders")
public class FtpGetAction extends FtpAction implements FTPDataTransferListener {

	private static final long serialVersionUID = 2L;

	@ParameterDescriptor(name = "Source File", description = "File to retrieve", out = false, in = true, nullable = false, order = 6)
	private String sourceFile;

	@ParameterDescriptor(name = "Destination File", description = "Name of the file in destination (full path is required).", out = false, in = true, nullable = false, order = 7)
	private String destinationFile;

	@ParameterDescriptor(name = "Transfer Type", description = "When a transfer is binary the file is treated as a binary stream, and it is stored by the target machine as it is received from the source. A textual data transfer, instead, treats the transferred file as a character stream, performing charset transformation", out = false, in = true, nullable = true, defaultValueAsString="Auto Detect", order = 8)
	private DataTransferType transferType = DataTransferType.Auto_Detect;

	@ParameterDescriptor(description = "Set to false if you do not want to create parent folder (in case it does not exist).", nullable = true, out = false, defaultValueAsString = "true", order = 9)
	private boolean createParentPath = true;

	/**
	 * Per-run progress state fed by the listener callbacks and reset at the start of
	 * executeAction0.
	 */
	private transient int logInterval = 0;
	private transient long transferredBytes = 0;

	@Override
	public ActionResult executeAction0(FTPClient client) throws Throwable {
		transferredBytes = 0;
		logInterval = 0;
		File destination = new File(destinationFile);
		// Runs before the directory check, so it creates the parent of destinationFile itself, not
		// the folder of a file placed inside a directory destination.
		if (createParentPath) {
			ActionResult pathCreated = createPath(destination);
			if (!pathCreated.isResult())
				return pathCreated;
		}

		// A directory destination receives the source's base name, e.g. "/tmp/in" with source
		// "/pub/a.txt" becomes "/tmp/in/a.txt".
		if (destination.isDirectory()) {
			File source = new File(sourceFile);
			String name = source.getName();
			destination = new File(destination, name);
		}

		client.setType(transferType.getTransferType());
		try {
			// Passing this makes the listener methods below receive the progress callbacks.
			client.download(sourceFile, destination, this);
		} catch (FTPException e) {
			// remove the local file left behind by the failed download
			if (e.getCode() == 550) {
				deleteFile(destination);
			}
			// Rethrown unchanged so FtpAction builds the message from the reply code.
			throw e;
		}
		return new ActionResult(true, "File " + sourceFile + " downloaded to " + destination.getAbsolutePath());
	}

	/**
	 * Succeeds when the target exists or its parent exists or can be created; e.g.
	 * "/data/out/r.csv" creates "/data/out", while a bare "r.csv" has no parent and fails.
	 */
	private ActionResult createPath(File target) {
		if (!target.exists()) {
			if (target.getParentFile() != null && !target.getParentFile().exists()) {
				if (!target.getParentFile().mkdirs())
					return new ActionResult(false, "Could not create parent folder \"" + target.getParentFile() + "\".");
			} else if (target.getParentFile() == null)
				return new ActionResult(false, "Nothing to create. The path does not name a parent directory or is empty.");
		}
		return new ActionResult(true, "");
	}

	private void deleteFile(File fileToDelete) {
		// The delete result is ignored, so a file that could not be removed goes unreported.
		fileToDelete.delete();
	}

	@Override
	public String getOperationName() {
		return "download file";
	}

	@Override
	public void started() {
		_log.debug("File transfer started");
	}

	@Override
	public void transferred(int byteCount) {
		transferredBytes += byteCount;
		logInterval++;
		if (transferredBytes < 1024) {
			_log.debug("download file: transferred " + transferredBytes + " Bytes");
		} else if (transferredBytes < 1024 * 1024) {
			if ((logInterval % 2) == 0) {
				_log.debug("download file: transferred " + (transferredBytes / 1024) + " KB");
			}
		} else
			if ((logInterval % 10) == 0) {
				_log.debug("download file: transferred " + (transferredBytes / (1024 * 1024)) + " MB");
			}
	}

	@Override
	public void completed() {
		_log.debug("download file: transfer completed");
	}

	@Override
	public void aborted() {
		_log.debug("download file: transfer aborted");
	}

	@Override
	public void failed() {
		_log.debug("download file: transfer failed");
	}

}
