package com.beldevex.platform.shared.runas;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.execution.Executable;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an {@link Executable} to the {@link RunAsServer} listening on a loopback port and returns the
 * {@link Result} it ran to.
 */
public class RunAsClient {

	private static final Logger _log = LoggerFactory.getLogger(RunAsClient.class);

	private RunAsClient() {
	}

	/**
	 * A failure to reach the server or to read its answer comes back as a false result.
	 */
	public static Result runAs(int port, Executable executable) {
		// The connection goes to loopback only; try-with-resources closes the socket once the
		// answer is read or on any failure.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(executable);
			// The request is flushed before the answer is read, because the server reads the whole
			// request before it replies.
			out.flush();
			// The answer's classes are resolved through the context class loader first, as on the
			// server.
			Object answer = new RunAsServer.LoaderObjectInputStream(socket.getInputStream()).readObject();
			// An answer that is not a Result throws ClassCastException, which is caught below like
			// any other failure.
			return (Result) answer;
		} catch (Exception e) {
			_log.error("Could not run the request through the RunAs server on port " + port, e);
			return new BooleanResult(false, "Could not run the request through the RunAs server: " + e.getMessage(), e);
		}
	}
}
