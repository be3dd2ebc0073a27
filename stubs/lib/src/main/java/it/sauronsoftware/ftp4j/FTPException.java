// Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPException (ftp4j is not served by any registry):
// a negative server reply, carrying the server's reply code and text.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
