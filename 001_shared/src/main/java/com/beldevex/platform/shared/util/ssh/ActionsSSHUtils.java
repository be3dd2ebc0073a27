/*
 * Each public method builds a fresh JSch session through openSession, which checks a key file's
 * passphrase before connecting and limits the login methods tried. executeSSHCommand then polls an
 * exec channel until it closes and returns the exit status. The file and existence methods work
 * through an SFTP channel from openSftp, and describe turns SFTP status codes into SSHException
 * messages. Channels and sessions are disconnected in finally blocks, so a failing step still
 * releases the connection. getFile can then copy the remote mode and owner onto the local file by
 * running chmod and chown locally.
 */
package com.beldevex.platform.shared.util.ssh;

import com.beldevex.platform.shared.streams.LimitedCapacityOutputStream;
import com.beldevex.platform.shared.utils.ssh.SSHException;
import com.beldevex.platform.shared.utils.ssh.SSHTaskTimeoutException;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH operations of the SSH actions, over JSch: check a login, run a command, get and put a file
 * over SFTP, and check whether a remote path exists. Every call opens its own session and closes
 * it before returning. Host keys are not checked: there is no known-hosts input.
 */
public class ActionsSSHUtils {

	protected static Logger _log = LoggerFactory.getLogger(ActionsSSHUtils.class);

	/**
	 * Milliseconds, used both for the session login and for connecting each channel.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	/**
	 * 64 KiB, the per-stream cap on captured output when the caller passes 0 or less.
	 */
	private static final int DEFAULT_MAX_OUTPUT_SIZE = 64 * 1024;
	/**
	 * Milliseconds between checks of whether the remote command has ended.
	 */
	private static final long POLL_PERIOD = 50;

	private ActionsSSHUtils() {
	}

	/**
	 * Opens and closes a session; false when the login fails for any reason.
	 */
	public static boolean checkConnection(SSHConnectionProperties props) {
		try {
			Session session = openSession(props);
			session.disconnect();
			return true;
		} catch (SSHException e) {
			_log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Same as the full overload, without requesting a pseudo-terminal.
	 */
	public static int executeSSHCommand(SSHConnectionProperties props, String command, StringBuilder stdOut,
			StringBuilder errOut, int outputMaxSize, String stdOutFilePath, String errOutFilePath) throws SSHException {
		return executeSSHCommand(props, command, stdOut, errOut, outputMaxSize, stdOutFilePath, errOutFilePath, false);
	}

	/**
	 * Runs the command over an exec channel and returns its exit status (-1 when the server sent
	 * none). Up to outputMaxSize bytes of each output are appended to the builders (0 or less means
	 * 64 KiB); a given file path receives the whole output. When the connection has a timeout and
	 * the command runs longer, the channel is closed and SSHTaskTimeoutException is thrown.
	 */
	public static int executeSSHCommand(SSHConnectionProperties props, String command, StringBuilder stdOut,
			StringBuilder errOut, int outputMaxSize, String stdOutFilePath, String errOutFilePath, boolean forceTty)
			throws SSHException {
		// Example: outputMaxSize 0 gives maxSize 65536, and 4096 stays 4096.
		int maxSize = outputMaxSize > 0 ? outputMaxSize : DEFAULT_MAX_OUTPUT_SIZE;
		LimitedCapacityOutputStream outBuffer = new LimitedCapacityOutputStream(maxSize, false);
		LimitedCapacityOutputStream errBuffer = new LimitedCapacityOutputStream(maxSize, false);
		OutputStream outFile = null;
		OutputStream errFile = null;
		Session session = null;
		ChannelExec channel = null;
		try {
			outFile = openOutputFile(stdOutFilePath);
			errFile = openOutputFile(errOutFilePath);
			session = openSession(props);
			channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			channel.setPty(forceTty);
			// No input is fed to the remote command's stdin.
			channel.setInputStream(null);
			// The streams are attached before connect so no early output is lost, and the second
			// argument true tells JSch not to close them, which is why the files are closed below.
			channel.setOutputStream(outFile == null ? outBuffer : new TeeOutputStream(outBuffer, outFile), true);
			channel.setErrStream(errFile == null ? errBuffer : new TeeOutputStream(errBuffer, errFile), true);
			_log.debug("Running remote command on [" + props + "]");
			channel.connect(CONNECT_TIMEOUT);

			// Example: a timeout of 30 gives a deadline 30000 ms from now, and a timeout of 0
			// gives Long.MAX_VALUE, so the loop waits until the channel closes.
			long deadline = props.getTimeOut() > 0 ? System.currentTimeMillis() + props.getTimeOut() * 1000L : Long.MAX_VALUE;
			while (!channel.isClosed()) {
				if (System.currentTimeMillis() > deadline) {
					throw new SSHTaskTimeoutException("The command did not end within " + props.getTimeOut() + " seconds on [" + props + "]");
				}
				Thread.sleep(POLL_PERIOD);
			}
			int exitStatus = channel.getExitStatus();
			_log.debug("Remote command ended on [" + props + "] with exit status [" + exitStatus + "]");
			return exitStatus;
		} catch (JSchException e) {
			throw new SSHException("Failed to run the command on [" + props + "]: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new SSHException("Cannot write the command output: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// can still see it.
			Thread.currentThread().interrupt();
			throw new SSHException("Interrupted while waiting for the command on [" + props + "]", e);
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
			// Closed here because the channel was told not to close these streams.
			IOUtils.closeQuietly(outFile);
			IOUtils.closeQuietly(errFile);
			// Runs in finally, so the builders also get whatever output was captured before a
			// timeout or failure.
			stdOut.append(outBuffer.toString());
			errOut.append(errBuffer.toString());
		}
	}

	/**
	 * Downloads the remote file over SFTP. With preservePermissions the remote mode, owner and group
	 * (numeric ids) are set on the local file with chmod and chown.
	 */
	public static void getFile(SSHConnectionProperties props, File localTarget, String remoteSource, boolean overwrite,
			boolean preservePermissions) throws SSHException, JSchException, IOException, InterruptedException {
		// When the target is a folder, the file inside it with the remote path's base name is
		// checked. Example: /tmp and /var/log/app.log check /tmp/app.log.
		File existing = localTarget.isDirectory() ? new File(localTarget, new File(remoteSource).getName()) : localTarget;
		if (!overwrite && existing.exists()) {
			throw new SSHException("The local file [" + existing + "] already exists");
		}
		Session session = openSession(props);
		SftpATTRS attrs;
		try {
			ChannelSftp sftp = openSftp(session);
			try {
				// The stat result is kept for the permission copy below, and it also lets a remote
				// folder be rejected before any download.
				attrs = sftp.stat(remoteSource);
				if (attrs.isDir()) {
					throw new SSHException("The remote path [" + remoteSource + "] is a folder, not a file");
				}
				sftp.get(remoteSource, localTarget.getAbsolutePath());
			} catch (SftpException e) {
				throw new SSHException(describe(e, remoteSource), e);
			} finally {
				sftp.disconnect();
			}
		} finally {
			session.disconnect();
		}
		if (preservePermissions) {
			File file = localTarget.isDirectory() ? new File(localTarget, new File(remoteSource).getName()) : localTarget;
			// Masking with 07777 keeps the permission, setuid, setgid and sticky bits and drops
			// the file-type bits. Example: a regular file with mode 0100644 gives chmod 644.
			runLocal("chmod", Integer.toOctalString(attrs.getPermissions() & 07777), file.getAbsolutePath());
			// Uses the remote numeric ids as they are. A nonzero chown exit becomes an IOException
			// from runLocal after the file is already downloaded.
			runLocal("chown", attrs.getUId() + ":" + attrs.getGId(), file.getAbsolutePath());
		}
	}

	/**
	 * Uploads the local file over SFTP; with overwrite false an existing remote file is an error.
	 */
	public static void putFile(SSHConnectionProperties props, File localSource, String remoteTarget, boolean overwrite)
			throws SSHException {
		// Checked before any connection is opened.
		if (!localSource.isFile()) {
			throw new SSHException("The local file [" + localSource + "] does not exist or is not a file");
		}
		Session session = openSession(props);
		try {
			ChannelSftp sftp = openSftp(session);
			try {
				// The put below always uses OVERWRITE mode, so keeping an existing remote file
				// relies only on this check.
				if (!overwrite && exists(sftp, remoteTarget)) {
					throw new SSHException("The remote file [" + remoteTarget + "] already exists");
				}
				sftp.put(localSource.getAbsolutePath(), remoteTarget, ChannelSftp.OVERWRITE);
			} catch (SftpException e) {
				throw new SSHException(describe(e, remoteTarget), e);
			} finally {
				sftp.disconnect();
			}
		} finally {
			session.disconnect();
		}
	}

	/**
	 * True when the remote file or folder exists. An empty path stands for the login folder.
	 */
	public static boolean checkRemoteExistance(SSHConnectionProperties props, String remotePath) throws SSHException {
		Session session = openSession(props);
		try {
			ChannelSftp sftp = openSftp(session);
			try {
				// "." resolves against the SFTP channel's current folder, and a null path takes
				// the same route as an empty one.
				return exists(sftp, remotePath == null || remotePath.isEmpty() ? "." : remotePath);
			} catch (SftpException e) {
				throw new SSHException(describe(e, remotePath), e);
			} finally {
				sftp.disconnect();
			}
		} finally {
			session.disconnect();
		}
	}

	private static boolean exists(ChannelSftp sftp, String path) throws SftpException {
		try {
			sftp.stat(path);
			return true;
		} catch (SftpException e) {
			// Only "no such file" means absent; other errors such as permission denied are
			// rethrown and end as SSHException through describe.
			if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
				return false;
			}
			throw e;
		}
	}

	private static Session openSession(SSHConnectionProperties props) throws SSHException {
		JSch jsch = new JSch();
		try {
			if (!props.isPasswordAuth()) {
				KeyPair key = KeyPair.load(jsch, props.getKeystoreFile());
				// An unencrypted key counts as unlocked whatever passphrase is given; an encrypted
				// one needs a passphrase that decrypts it, so a bad passphrase gets its own
				// message instead of a failed login.
				boolean locked = key.isEncrypted() && (props.getKeystorePassword() == null || !key.decrypt(props.getKeystorePassword()));
				key.dispose();
				if (locked) {
					throw new SSHException("Wrong or missing passphrase for the private key file [" + props.getKeystoreFile() + "]");
				}
				// The key file is read again here, with the passphrase, as the identity offered at
				// login.
				jsch.addIdentity(props.getKeystoreFile(), props.getKeystorePassword());
			}
		} catch (JSchException e) {
			throw new SSHException("Cannot load the private key file [" + props.getKeystoreFile() + "]: " + e.getMessage(), e);
		}
		try {
			Session session = jsch.getSession(props.getUser(), props.getHost(), props.getPort());
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			if (props.isPasswordAuth()) {
				// A null password is sent as an empty string.
				session.setPassword(props.getPassword() == null ? "" : props.getPassword());
				// Restricts which login methods the session tries: password and
				// keyboard-interactive for password login, only public key for key login.
				config.put("PreferredAuthentications", "password,keyboard-interactive");
			} else {
				config.put("PreferredAuthentications", "publickey");
			}
			session.setConfig(config);
			session.connect(CONNECT_TIMEOUT);
			return session;
		} catch (JSchException e) {
			throw new SSHException("Failed to connect to [" + props + "]: " + e.getMessage(), e);
		}
	}

	private static ChannelSftp openSftp(Session session) throws SSHException {
		try {
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(CONNECT_TIMEOUT);
			return sftp;
		} catch (JSchException e) {
			// Releases the session when no SFTP channel can be opened.
			session.disconnect();
			throw new SSHException("Failed to open an SFTP channel: " + e.getMessage(), e);
		}
	}

	/**
	 * Gives short messages for the two common status codes and keeps the server's message for any
	 * other.
	 */
	private static String describe(SftpException e, String path) {
		if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
			return "No such file or folder [" + path + "]";
		} else if (e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
			return "Permission denied for [" + path + "]";
		}
		return "SFTP error for [" + path + "]: " + e.getMessage();
	}

	/**
	 * A null path means no file copy of that stream. Parent folders are created, and an existing
	 * file is truncated.
	 */
	private static OutputStream openOutputFile(String path) throws IOException {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		return new FileOutputStream(file);
	}

	private static void runLocal(String... command) throws IOException, InterruptedException {
		// Standard error is merged into standard output and read to the end before waitFor, so a
		// chatty command cannot stall on a full pipe, and its text goes into the error message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
		int rc = process.waitFor();
		if (rc != 0) {
			throw new IOException(String.join(" ", command) + " ended with [" + rc + "]: " + output.trim());
		}
	}
}
