// Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPFile (ftp4j is not served by any registry):
// one entry of a directory listing made by the commons-net based FTPClient stand-in.
package it.sauronsoftware.ftp4j;

import java.util.Date;

/**
 * Has no getSize or TYPE_LINK, unlike ftp4j's FTPFile.
 */
public class FTPFile {

	public static final int TYPE_FILE = 0;

	public static final int TYPE_DIRECTORY = 1;

	private final String name;

	private final int type;

	private final Date modifiedDate;

	FTPFile(String name, int type, Date modifiedDate) {
		this.name = name;
		this.type = type;
		this.modifiedDate = modifiedDate;
	}

	public String getName() {
		return name;
	}

	/** TYPE_FILE, TYPE_DIRECTORY, or 2 for a link (the same numbers commons-net uses). */
	public int getType() {
		return type;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}
}
