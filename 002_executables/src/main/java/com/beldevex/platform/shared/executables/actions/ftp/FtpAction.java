/*
 * Base class for FTP actions. executeAction builds an ftp4j client from the connection fields,
 * connects, logs in and switches to UTF-8. It then hands the logged-in client to the subclass's
 * executeAction0. Every throwable, including anything the subclass throws, is caught and turned
 * into a failed ActionResult whose message starts with getOperationName, so a subclass can report
 * failure just by throwing. connectClient stores the client in a transient field before
 * connecting, and the finally block disconnects through that field, so a session that connected
 * but failed login is still closed.
 */
package com.beldevex.platform.shared.executables.actions.ftp;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.BeldevexAction;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

@ActionDescriptor(name = "FTP Base Class (abstract)", description = "This class holds basic FTPS connection capability for inheritance.")
public abstract class FtpAction implements BeldevexAction {

	private static final long serialVersionUID = 1L;

	@ParameterDescriptor(name = "Server", description = "FTP Server's hostname or IP", out = false, in = true, nullable = false, order=0)
	protected String host;

	/**
	 * 21 is the standard FTP control port; implicit FTPS servers usually listen elsewhere, so this
	 * often needs changing with FTPS_Implicit.
	 */
	@ParameterDescriptor(name = "Port", description = "FTP Server's port", out = false, in = true, nullable = true, defaultValueAsString = "21", order=1)
	protected int port = 21;

	@ParameterDescriptor(name = "Username", description = "User account name to use for connection. In case of anonymous connection, the value should be \"anonymous\"", out = false, in = true, nullable = false, order=2)
	protected String username;

	/**
	 * Defaults to an empty Password, so connectClient can call getPassword without a null check
	 * when no value is assigned.
	 */
	@ParameterDescriptor(name = "Password", description = "The user's password. For anonymous connection use a valid email address", out = false, in = true, nullable = true, order=3)
	protected Password password = new Password("");

	@ParameterDescriptor(name = "Secured Connection", description = "Specify the connection settings: FTP or FTPS (implicit or explicit over SSL/TLS)", out = false, in = true, nullable = true, defaultValueAsString = "FTP", order=4)
	protected FtpConnection connection = FtpConnection.FTP;

	/**
	 * Seconds; getClient uses it only as ftp4j's active-transfer accept timeout, converted to
	 * milliseconds.
	 */
	@ParameterDescriptor(name = "Timeout", description = "Connection timeout (in seconds)", defaultValueAsString = "60 Seconds", order = 20, out=false, in=true, nullable=true)
	protected int ftpTimeout = 60;

	/**
	 * Holds the client from the latest connectClient so the finally block can disconnect it;
	 * transient keeps the live connection out of serialization.
	 */
	private transient FTPClient client;

	@Override
	public final ActionResult executeAction() {
		// Shadows the field, but after connectClient both refer to the same object.
		FTPClient client = null;
		try {
			client = connectClient();
			// Set once logged in and before the subclass runs, so the commands executeAction0
			// sends use UTF-8.
			client.setCharset("UTF-8");
			return executeAction0(client);
		} catch (FTPException e) {
			return handleFTPException(e);
		} catch (UnknownHostException e) {
			_log.error("Fail to " + getOperationName() + ": " + e.getMessage(),
					e);
			return new ActionResult(false, "Fail to " + getOperationName()
					+ ": Unknown host [" + host + "]", e);
		} catch (IOException e) {
			_log.error("Fail to " + getOperationName() + ": " + e.getMessage(),
					e);
			return new ActionResult(false, "Fail to " + getOperationName()
					+ ": " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			_log.error("Fail to create SSL connection: " + e.getMessage(), e);
			return new ActionResult(false, "Fail to create SSL connection: "
					+ e.getMessage(), e);
		} catch (FTPIllegalReplyException e) {
			_log.error("Error returned from server: " + e.getMessage(), e);
			return new ActionResult(false, "Cannot " + getOperationName()
					+ ": " + e.getMessage(), e);
		} catch (KeyManagementException e) {
			_log.error("Cannot create SSL connection: " + e.getMessage(), e);
			return new ActionResult(false, "Cannot create SSL connection: "
					+ e.getMessage(), e);
		} catch (FTPDataTransferException e) {
			_log.error("Cannot " + getOperationName() + ": " + e.getMessage(),
					e);
			return new ActionResult(false, "Cannot " + getOperationName()
					+ " file: " + e.getMessage(), e);
		} catch (FTPAbortedException e) {
			_log.error("Cannot " + getOperationName() + ": " + e.getMessage(),
					e);
			return new ActionResult(false, "Cannot " + getOperationName()
					+ ": " + e.getMessage(), e);
		} catch (Throwable e) {
			_log.error("Fail to " + getOperationName() + ": " + e.getMessage(),
					e);
			return new ActionResult(false, "Fail to " + getOperationName()
					+ ": " + e.getMessage(), e);
		} finally {
			// Disconnect failures are only logged, so they cannot replace the result already
			// chosen by the try or catch blocks.
			if (this.client != null && this.client.isConnected()) {
				try {
					this.client.disconnect(true);
				} catch (Throwable e) {
					_log.warn("Fail to disconnect from FTP server", e);
				}
			}
		}
	}

	/**
	 * Turns known reply codes into readable messages, e.g. 521 from FtpCreateDirectoryAction gives
	 * "Cannot create directory: File or folder already exist"; other codes fall back to the
	 * server's message.
	 */
	private ActionResult handleFTPException(FTPException e) {
		_log.error("Cannot " + getOperationName() + ": " + e.getMessage()
				+ ". Error code: " + e.getCode(), e);

		if (e.getCode() == 550) {
			return new ActionResult(
					false,
					"Cannot "
							+ getOperationName()
							+ ": File or folder was not found, or user doesn't have permissions",
					e);
		} else if (e.getCode() == 521) {
			return new ActionResult(false, "Cannot " + getOperationName()
					+ ": File or folder already exist", e);
		} else {
			return new ActionResult(false, "Cannot " + getOperationName()
					+ ": " + e.getMessage(), e);
		}
	}

	public abstract String getOperationName();

	/**
	 * Receives a client that is connected, logged in and set to UTF-8; the base class disconnects
	 * it afterwards.
	 */
	public abstract ActionResult executeAction0(FTPClient client)
			throws Throwable;

	private SSLSocketFactory getSSLSocketFactory()
			throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = getSSLContext();
		_log.debug("Create SSLSocketFactory");
		return context.getSocketFactory();
	}

	private SSLContext getSSLContext() throws NoSuchAlgorithmException,
			KeyManagementException {
		SSLContext sslContext = null;

		// Null key and trust managers make JSSE use the installed default factories, so the server
		// certificate is checked against the JVM's default trust store.
		sslContext = SSLContext.getInstance("SSL");
		sslContext.init(null, null, new SecureRandom());
		return sslContext;
	}

	private FTPClient getClient() throws NoSuchAlgorithmException,
			KeyManagementException {
		// This is a JVM-wide system property, rewritten before every client; e.g. 60 seconds
		// becomes 60000.
		System.setProperty("ftp4j.activeDataTransfer.acceptTimeout",
				String.valueOf(ftpTimeout * 1000));
		_log.debug("Instantiate FTPClient()");
		FTPClient client = new FTPClient();
		// The int code from FtpConnection is passed straight through as ftp4j's security mode.
		client.setSecurity(connection.getConnectionSettings());
		// Only the two FTPS modes need an SSL socket factory; plain FTP keeps ftp4j's default
		// sockets.
		if (connection == FtpConnection.FTPS_Explicit
				|| connection == FtpConnection.FTPS_Implicit) {
			client.setSSLSocketFactory(getSSLSocketFactory());
		}
		return client;
	}

	private FTPClient connectClient() throws IllegalStateException,
			IOException, FTPIllegalReplyException, FTPException,
			NoSuchAlgorithmException, KeyManagementException {
		// Assigned to the field before connect, so if connect or login throws, the finally block
		// in executeAction can still close the session.
		client = getClient();
		_log.info("Connecting to " + host);
		client.connect(host, port);

		_log.info("Logging into " + host + " as " + username);
		client.login(username, password.getPassword());
		_log.info("Login successful");

		return client;
	}
}
