// Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPIllegalReplyException (ftp4j is not served by any registry):
// thrown by the commons-net based FTPClient stand-in when the server sent a reply that does not follow the FTP reply syntax.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

	private static final long serialVersionUID = 1L;

	public FTPIllegalReplyException(String message, Throwable cause) {
		super(message, cause);
	}
}
