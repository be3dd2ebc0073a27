// Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPAbortedException (ftp4j is not served by any registry):
// thrown by the commons-net based FTPClient stand-in when a transfer was aborted.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

	private static final long serialVersionUID = 1L;

	public FTPAbortedException(String message, Throwable cause) {
		super(message, cause);
	}
}
