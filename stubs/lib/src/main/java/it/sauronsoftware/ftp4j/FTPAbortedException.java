// Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPAbortedException (ftp4j is not served by any registry):
// declared by the transfer methods of the commons-net based FTPClient stand-in, which never aborts a transfer.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

	private static final long serialVersionUID = 1L;
}
