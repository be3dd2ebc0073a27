// Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPDataTransferException (ftp4j is not served by any registry):
// thrown by the commons-net based FTPClient stand-in when a data-channel transfer (listing, download, upload) broke off.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

	private static final long serialVersionUID = 1L;

	public FTPDataTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
