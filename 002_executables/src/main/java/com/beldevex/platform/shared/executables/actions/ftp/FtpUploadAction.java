/*
 * Uploads one local file to an FTP server through the connected FTPClient supplied by the
 * FtpAction base. executeAction0 checks that the path exists and is a regular file, changes into
 * the target directory when one is given, sets the transfer type, and then starts the upload. It
 * registers this object as the transfer listener, so the callback methods below receive the
 * progress events and log them. A missing file or a directory path yields a failed ActionResult
 * instead of an exception.
 */
package com.beldevex.platform.shared.executables.actions.ftp;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

@ActionDescriptor(name = "FTP - Upload File", description = "This action uploads a file to a FTP server.", category = "Files / Folders")
public class FtpUploadAction extends FtpAction implements FTPDataTransferListener {
	
	
	@ParameterDescriptor(order = 6, name = "File To Upload", description = "File path to update to the FTP site. You cannot create a directory. For setting directories hierarchy please use \"FTP - Create Directory\" action", out = false, in = true, nullable = false)
	private String fileToUpload = null;

	@ParameterDescriptor(order = 6, name = "Target Directory", description = "Target directory in the FTP server (the default is the base directory)", out = false, in = true, nullable = true)
	private String directory = null;

	@ParameterDescriptor(order = 8, name = "Transfer Type", description = "When a transfer is binary the file is treated as a binary stream, and it is stored by the target machine as it is received from the source. "
			+ "A textual data transfer, instead, treats the transferred file as a character stream, performing charset transformation", out = false, in = true, nullable = true, defaultValueAsString="Auto Detect")
	private DataTransferType transferType = DataTransferType.Auto_Detect;

	/**
	 * Running byte total for the current upload, summed from transferred callbacks; transient, so
	 * it is not serialized with the action's parameters.
	 */
	private transient long transferredBytes = 0;

	/**
	 * Counts transferred callbacks, not bytes; it is used only to thin out progress logging.
	 */
	private transient int logInterval = 0;

	@Override
	public ActionResult executeAction0(FTPClient client) throws Throwable {
		// Both counters are reset so a repeated run on the same instance starts its progress from
		// zero.
		this.transferredBytes = 0;
		this.logInterval = 0;

		File file = new File(fileToUpload);
		if (!file.exists()) {
			return new ActionResult(false, "File [" + fileToUpload + "] doesn't exist");
		} else {
			// exists() is true for directories too, so this second check is needed before calling
			// upload.
			if (!file.isFile()) {
				return new ActionResult(false, "It is possible to upload only files. [" + fileToUpload + "] is a directory");
			}
			if (directory != null && !directory.isEmpty()) {
				client.changeDirectory(directory);
			}
			// The enum maps the chosen option to the client's transfer type value; the default is
			// Auto_Detect.
			client.setType(this.transferType.getTransferType());
			// Passing this as the listener routes the transfer events to started, transferred,
			// completed, aborted and failed.
			client.upload(file, this);
		}
		return new ActionResult(true, "File [" + fileToUpload + "] uploaded successfully.");
	}

	
	@Override
	public void started() {
		_log.debug("upload file: File transfer started");
	}

	
	@Override
	public void transferred(int length) {
		this.transferredBytes += length;
		this.logInterval++;
		if (this.transferredBytes < 1024) {
			_log.debug("upload file: transferred " + this.transferredBytes + " Bytes");
		} else {
			if (this.transferredBytes < 1024 * 1024) {
				if (this.logInterval % 2 == 0) {
					_log.debug("upload file: transferred " + this.transferredBytes / 1024 + " KB");
				}
			} else {
				if (this.logInterval % 10 == 0) {
					_log.debug("upload file: transferred " + (this.transferredBytes / (1024 * 1024)) + " MB");
				}
			}
		}
	}

	@Override
	public void completed() {
		_log.debug("upload file: transfer completed");
	}

	@Override
	public void aborted() {
		_log.debug("upload file: transfer aborted");
	}

	@Override
	public void failed() {
		_log.debug("upload file: transfer failed");
	}

	@Override
	public String getOperationName() {
		return "upload file";
	}
}
