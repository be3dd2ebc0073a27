// Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPDataTransferListener (ftp4j is not served by any
// registry): progress calls the FTPClient stand-in makes during a download or upload.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
