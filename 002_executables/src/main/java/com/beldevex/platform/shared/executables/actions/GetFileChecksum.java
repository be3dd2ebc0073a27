/*
 * Computes a checksum of a single file through DigestUtils.getMD5DigestAsString and publishes it
 * in the fileChecksum output. execute checks the path, confirms it names an existing regular file,
 * computes and stores the digest, and logs how long that took. Every failure is returned as an
 * unsuccessful BooleanResult instead of being thrown, with the exception attached when there is
 * one.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.crypto.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

/**
 * This step will generate a checksum to the specified file, only MD5 is supported.
 * 
 */
@ActionDescriptor(name = "Get File Checksum",
				   description = "This step generates a checksum of the specified file."
		,category = "Files / Folders")
public class GetFileChecksum extends Action {

	@ParameterDescriptor(description = "The path to the file that a checksum should be generated for.",
			   nullable = false,
			   out = false)
	private String filePath;
	
	@ParameterDescriptor(description = "File checksum.",
						 nullable = true,
						 in = false,
						 out = true)
	private String fileChecksum;
	
	private static final long serialVersionUID = -717457539034586489L;

	public GetFileChecksum() {
	}
	
	@Override
	public Result execute() {
		// A null or empty path is rejected before any File is built, falling through to the final
		// else branch.
		if (null != getFilePath() && !getFilePath().isEmpty()) {
			File file = new File(getFilePath());
			// Directories are rejected as well as missing paths, because isFile is false for them.
			if (!file.exists() || !file.isFile()) {
				return new BooleanResult(false, "The file specified either does not exist or is not a valid file ["
																				+ getFilePath() + "].");
			}
			try {
				long now = System.currentTimeMillis();
				setFileChecksum(DigestUtils.getMD5DigestAsString(file));
				_log.debug(String.format("Finished generating checksum for file [%s = %s], it took %ssec", getFilePath(), getFileChecksum(),
															TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - now)));
				return new BooleanResult(true, "Successfully generated checksum for file [" + getFilePath() + 
												"], the checksum is [" + getFileChecksum() + "].");
			} catch (IOException e) {
				_log.error(e.getMessage(), e);
				return new BooleanResult(false,
											"Failed to generate file checksum for file [" + getFilePath() + "], the error is : "
											+ e.getMessage(), e);
			} catch (NoSuchAlgorithmException e) {
				_log.error(e.getMessage(), e);
				return new BooleanResult(false,
											"Failed to generate file checksum for file [" + getFilePath() + "], the error is : "
											+ e.getMessage(), e);
			}
		} else {
			return new BooleanResult(false, "No file specified or the file name is empty.");
		}
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileChecksum() {
		return fileChecksum;
	}

	public void setFileChecksum(String fileChecksum) {
		this.fileChecksum = fileChecksum;
	}
}
