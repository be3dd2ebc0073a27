// Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPClient (ftp4j is not served by any registry): the members
// the FTP steps call, handing the protocol to commons-net's FTPClient / FTPSClient (passive mode).
package it.sauronsoftware.ftp4j;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CRLFLineReader;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.CopyStreamException;

/**
 * Wraps a commons-net FTPClient, or an FTPSClient when security is set, and each connect creates a
 * new one from the current security, socket factory and charset. The other methods forward to it
 * and turn a false result into the FTPException of the server's last reply. Unlike ftp4j, the
 * security and type constants are private here. This client never aborts a transfer, so it never
 * throws FTPAbortedException and never calls the listener's aborted().
 */
public class FTPClient {

	// setSecurity values: plain FTP, implicit FTPS, explicit FTPES (AUTH TLS)
	private static final int SECURITY_FTPS = 1;
	private static final int SECURITY_FTPES = 2;

	// setType values: pick by file extension, ASCII, binary
	private static final int TYPE_TEXTUAL = 1;
	private static final int TYPE_BINARY = 2;

	/** Extensions transferred as text when the type is auto. */
	private static final Set<String> TEXT_EXTENSIONS = new HashSet<String>(Arrays.asList("txt", "text", "csv",
			"log", "xml", "xsd", "xsl", "xslt", "dtd", "html", "htm", "xhtml", "css", "js", "json", "yml", "yaml",
			"ini", "cfg", "conf", "properties", "sql", "sh", "bat", "cmd", "ps1", "java", "c", "h", "cpp", "cs",
			"py", "pl", "rb", "php", "jsp", "asp", "vbs", "md", "rtf", "tex", "svg", "tld", "mf"));

	private int security = 0;
	private SSLSocketFactory sslSocketFactory;
	private String charset = Charset.defaultCharset().name();
	private int type = 0;
	private org.apache.commons.net.ftp.FTPClient ftp;

	public void setSecurity(int security) {
		this.security = security;
	}

	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** Charset of the control connection (commands, replies, file names); applies at once. */
	public void setCharset(String charset) throws IOException {
		this.charset = charset;
		if (ftp != null) {
			((Control) ftp).useCharset(charset);
		}
	}

	public String[] connect(String host, int port) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		if (ftp != null && ftp.isConnected()) {
			throw new IllegalStateException("Client already connected to " + ftp.getRemoteAddress());
		}
		ftp = security == 0 ? new PlainClient() : new SecureClient(security == SECURITY_FTPS,
				sslSocketFactory != null ? sslSocketFactory : (SSLSocketFactory) SSLSocketFactory.getDefault());
		ftp.setControlEncoding(charset);
		try {
			ftp.connect(host, port);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			FTPException e = failure();
			ftp.disconnect();
			throw e;
		}
		ftp.enterLocalPassiveMode();
		return ftp.getReplyStrings();
	}

	public void login(String username, String password) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		// Before connect, ftp is null, so this and the other forwarding methods throw
		// NullPointerException, where ftp4j throws IllegalStateException for a client that is not
		// connected.
		check(ftp.login(username, password));
		if (security == SECURITY_FTPS || security == SECURITY_FTPES) {
			// protect the data channel too
			FTPSClient ftps = (FTPSClient) ftp;
			ftps.execPBSZ(0);
			ftps.execPROT("P");
		}
	}

	public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException {
		check(ftp.changeWorkingDirectory(path));
	}

	public void changeDirectoryUp() throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException {
		check(ftp.changeToParentDirectory());
	}

	public String currentDirectory() throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException {
		String dir = ftp.printWorkingDirectory();
		check(dir != null);
		return dir;
	}

	public void createDirectory(String name) throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException {
		check(ftp.makeDirectory(name));
	}

	public void deleteDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException {
		check(ftp.removeDirectory(path));
	}

	public void deleteFile(String path) throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException {
		check(ftp.deleteFile(path));
	}

	/**
	 * Lists the current directory (MLSD when the server offers it, else LIST), without the entries for the
	 * directory itself and its parent; every entry has a modified date.
	 */
	public FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
			FTPDataTransferException, FTPAbortedException, FTPListParseException {
		org.apache.commons.net.ftp.FTPFile[] entries;
		try {
			entries = ftp.hasFeature("MLST") ? ftp.mlistDir() : ftp.listFiles();
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		} catch (CopyStreamException e) {
			throw new FTPDataTransferException("Listing failed: " + e.getMessage(), e);
		}
		check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
		List<FTPFile> files = new ArrayList<FTPFile>();
		for (org.apache.commons.net.ftp.FTPFile entry : entries) {
			if (entry == null || !entry.isValid()) {
				throw new FTPListParseException("Cannot parse listing entry: "
						+ (entry == null ? null : entry.getRawListing()), null);
			}
			String name = entry.getName();
			String raw = entry.getRawListing() == null ? "" : entry.getRawListing().toLowerCase(Locale.ROOT);
			if (name.equals(".") || name.equals("..") || raw.contains("type=cdir;") || raw.contains("type=pdir;")) {
				continue;
			}
			Date modified = entry.getTimestamp() == null ? new Date(0) : entry.getTimestamp().getTime();
			files.add(new FTPFile(name, entry.getType(), modified));
		}
		return files.toArray(new FTPFile[files.size()]);
	}

	public void download(String remoteFileName, File localFile) throws IllegalStateException,
			FileNotFoundException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException,
			FTPAbortedException {
		download(remoteFileName, localFile, null);
	}

	/** Downloads into localFile, overwriting it. */
	public void download(String remoteFileName, File localFile, FTPDataTransferListener listener)
			throws IllegalStateException, FileNotFoundException, IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException, FTPAbortedException {
		applyType(remoteFileName);
		OutputStream out = new FileOutputStream(localFile);
		try {
			transfer(listener, () -> ftp.retrieveFile(remoteFileName, out));
		} finally {
			out.close();
		}
	}

	/** Uploads the file under its own name into the current remote directory. */
	public void upload(File file, FTPDataTransferListener listener) throws IllegalStateException,
			FileNotFoundException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException,
			FTPAbortedException {
		applyType(file.getName());
		InputStream in = new FileInputStream(file);
		try {
			transfer(listener, () -> ftp.storeFile(file.getName(), in));
		} finally {
			in.close();
		}
	}

	public boolean isConnected() {
		return ftp != null && ftp.isConnected();
	}

	public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		if (ftp == null || !ftp.isConnected()) {
			throw new IllegalStateException("Client not connected");
		}
		try {
			if (sendQuitCommand) {
				check(ftp.logout());
			}
		} finally {
			ftp.disconnect();
		}
	}

	private interface Transfer {
		boolean run() throws IOException;
	}

	private void transfer(final FTPDataTransferListener listener, Transfer transfer) throws IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException {
		if (listener != null) {
			ftp.setCopyStreamListener(new CopyStreamAdapter() {
				@Override
				public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
					listener.transferred(bytesTransferred);
				}
			});
			listener.started();
		}
		boolean done;
		try {
			done = transfer.run();
		} catch (CopyStreamException e) {
			if (listener != null) {
				listener.failed();
			}
			throw new FTPDataTransferException("Data transfer failed: " + e.getMessage(), e);
		} catch (MalformedServerReplyException e) {
			if (listener != null) {
				listener.failed();
			}
			throw new FTPIllegalReplyException(e.getMessage(), e);
		} finally {
			ftp.setCopyStreamListener(null);
		}
		if (listener != null) {
			if (done) {
				listener.completed();
			} else {
				listener.failed();
			}
		}
		check(done);
	}

	private void applyType(String fileName) throws IOException, FTPIllegalReplyException, FTPException {
		boolean text = type == TYPE_TEXTUAL;
		if (type != TYPE_TEXTUAL && type != TYPE_BINARY) {
			int dot = fileName.lastIndexOf('.');
			text = dot >= 0 && TEXT_EXTENSIONS.contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
		}
		check(ftp.setFileType(text ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE));
	}

	/** Turns a failed commons-net call into the FTPException of the server's last reply. */
	private void check(boolean ok) throws FTPException {
		if (!ok) {
			throw failure();
		}
	}

	private FTPException failure() {
		String reply = ftp.getReplyString() == null ? "" : ftp.getReplyString().trim();
		int code = ftp.getReplyCode();
		if (reply.startsWith(String.valueOf(code))) {
			reply = reply.substring(String.valueOf(code).length()).trim();
		}
		return new FTPException(code, reply);
	}

	/** A commons-net client whose control-connection charset can change while connected. */
	private interface Control {
		void useCharset(String charset) throws IOException;
	}

	private static final class PlainClient extends org.apache.commons.net.ftp.FTPClient implements Control {
		@Override
		public void useCharset(String charset) throws IOException {
			setControlEncoding(charset);
			if (isConnected()) {
				_controlInput_ = new CRLFLineReader(new InputStreamReader(_socket_.getInputStream(), charset));
				_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_socket_.getOutputStream(), charset));
			}
		}
	}

	private static final class SecureClient extends FTPSClient implements Control {
		SecureClient(boolean implicit, SSLSocketFactory factory) {
			super(implicit, contextOf(factory));
		}

		@Override
		public void useCharset(String charset) throws IOException {
			setControlEncoding(charset);
			if (isConnected()) {
				_controlInput_ = new CRLFLineReader(new InputStreamReader(_socket_.getInputStream(), charset));
				_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_socket_.getOutputStream(), charset));
			}
		}
	}

	/** commons-net takes an SSLContext; this one hands out the socket factory the caller set. */
	private static SSLContext contextOf(final SSLSocketFactory factory) {
		SSLContextSpi spi = new SSLContextSpi() {
			@Override
			protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
			}

			@Override
			protected SSLSocketFactory engineGetSocketFactory() {
				return factory;
			}

			@Override
			protected SSLServerSocketFactory engineGetServerSocketFactory() {
				return (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
			}

			@Override
			protected SSLEngine engineCreateSSLEngine() {
				throw new UnsupportedOperationException();
			}

			@Override
			protected SSLEngine engineCreateSSLEngine(String host, int port) {
				throw new UnsupportedOperationException();
			}

			@Override
			protected SSLSessionContext engineGetServerSessionContext() {
				return null;
			}

			@Override
			protected SSLSessionContext engineGetClientSessionContext() {
				return null;
			}
		};
		return new SSLContext(spi, null, "TLS") {
		};
	}
}
