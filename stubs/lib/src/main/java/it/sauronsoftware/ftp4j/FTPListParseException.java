// Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPListParseException (ftp4j is not served by any registry):
// thrown by the commons-net based FTPClient stand-in when a directory listing could not be parsed.
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public FTPListParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
