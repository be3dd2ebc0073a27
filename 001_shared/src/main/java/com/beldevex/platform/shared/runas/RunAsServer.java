/*
 * Starts a per-user listener on a loopback port after checking the user's Windows credentials, and
 * runs the serialized Executables sent to it, answering each with a serialized Result. start logs
 * the user on, opens a ServerSocket on a free port, records the server under a generated name in a
 * static registry and starts a daemon thread that accepts one connection at a time. For each
 * connection, serve reads one Executable, runs its pre-execution, execute and post-execution
 * steps, and writes back the result, turning any failure into a false BooleanResult. stopAll
 * closes every socket registered under a name, which ends those listener loops.
 */
package com.beldevex.platform.shared.runas;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.execution.Executable;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.windows.AccessToken;
import com.beldevex.platform.shared.util.windows.structs.auth.Logon32;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RunAs server: a listener on the loopback address, started for one user after that user's credentials
 * were checked, that runs each {@link Executable} a {@link RunAsClient} sends it and sends back its {@link Result}.
 */
public class RunAsServer {

	private static final Logger _log = LoggerFactory.getLogger(RunAsServer.class);

	/**
	 * Shared by all servers, so each start gets a distinct name suffix even when the same user
	 * starts several servers.
	 */
	private static final AtomicInteger counter = new AtomicInteger();
	private static final Map<String, List<RunAsServer>> servers = new ConcurrentHashMap<String, List<RunAsServer>>();

	private final ServiceDetails details;
	private final ServerSocket serverSocket;
	private final Thread listener;

	/**
	 * Name and port of a started server.
	 */
	public static class ServiceDetails {
		private final String serviceName;
		private final int servicePort;

		public ServiceDetails(String serviceName, int servicePort) {
			this.serviceName = serviceName;
			this.servicePort = servicePort;
		}

		public String getServiceName() {
			return serviceName;
		}

		public int getServicePort() {
			return servicePort;
		}
	}

	private RunAsServer(String serviceName, ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
		this.details = new ServiceDetails(serviceName, serverSocket.getLocalPort());
		// The thread is a daemon, so an open listener does not keep the JVM alive; it carries the
		// service name as its thread name.
		this.listener = new Thread(this::listen, serviceName);
		this.listener.setDaemon(true);
	}

	/**
	 * Checks the user's credentials and starts a server for that user on a free loopback port.
	 *
	 * @throws IllegalArgumentException when the user name or password is wrong
	 */
	public static ServiceDetails start(String domain, String userName, String password) throws IOException {
		AccessToken token = new AccessToken();
		// A domain of "." is passed to the logon as null.
		String logonDomain = ".".equals(domain) ? null : domain;
		if (!AccessToken.createUserToken(userName, logonDomain, password, Logon32.LOGON32_LOGON_INTERACTIVE,
				Logon32.LOGON32_PROVIDER_DEFAULT, token)) {
			throw new IllegalArgumentException("Logon failure: unknown user name or bad password for user " + domain + "\\" + userName);
		}
		// The token is used only to check the credentials and is closed straight away; the server
		// keeps no handle to it.
		AccessToken.closeHandle(token);
		// For example, user svc on the third start gets BeldevexRunAs_svc_3.
		String serviceName = "BeldevexRunAs_" + userName + "_" + counter.incrementAndGet();
		// Port 0 lets the system pick a free port, which is read back through getLocalPort; the
		// socket is bound to the loopback address with a backlog of 50.
		RunAsServer server = new RunAsServer(serviceName, new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		// The server is registered before its listener starts, so stopAll can find it as soon as
		// start returns.
		servers.computeIfAbsent(serviceName, n -> new ArrayList<RunAsServer>()).add(server);
		server.listener.start();
		_log.info("RunAs server " + serviceName + " for user " + domain + "\\" + userName + " listens on port "
				+ server.details.getServicePort());
		return server.details;
	}

	/**
	 * Stops every server started under that name.
	 */
	public static void stopAll(String serviceName) {
		// The list is removed first, so a second call with the same name finds nothing and does
		// nothing.
		List<RunAsServer> list = servers.remove(serviceName);
		if (list != null) {
			for (RunAsServer server : list) {
				server.stop();
			}
		}
	}

	private void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			_log.warn("Could not close RunAs server " + details.getServiceName(), e);
		}
	}

	private void listen() {
		// Closing the socket makes a blocked accept throw; the isClosed checks then end the loop
		// without logging that as an error.
		while (!serverSocket.isClosed()) {
			// Connections are served one after another on this thread, and each socket is closed
			// once its answer is written.
			try (Socket socket = serverSocket.accept()) {
				serve(socket);
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					_log.error("RunAs server " + details.getServiceName() + " failed", e);
				}
			}
		}
	}

	private void serve(Socket socket) throws IOException {
		// Opened before the request is read, so an answer can be written whatever happens while
		// reading or running it.
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		Result result;
		try {
			// One object is read per connection; anything that is not an Executable fails the cast
			// and is answered with a false result.
			Executable executable = (Executable) new LoaderObjectInputStream(socket.getInputStream()).readObject();
			_log.info("RunAs server " + details.getServiceName() + " runs " + executable.getClass().getName());
			// The steps run in order; if one throws, the later ones are skipped and the exception
			// becomes the answer.
			executable.localPreExecution();
			result = executable.execute();
			executable.localPostExecution();
		} catch (Exception e) {
			_log.error("RunAs server " + details.getServiceName() + " could not run the request", e);
			result = new BooleanResult(false, "RunAs server could not run the request: " + e.getMessage(), e);
		}
		// An IOException while writing goes up to listen, which logs it and keeps accepting.
		out.writeObject(result);
		out.flush();
	}

	/**
	 * Resolves classes through the context class loader first, so steps loaded by the action loader can be read.
	 */
	static class LoaderObjectInputStream extends ObjectInputStream {
		LoaderObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// The reading thread's context loader is tried first, finding the class without
			// initializing it; a class that loader lacks falls back to ObjectInputStream's default
			// lookup.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// fall back to the default lookup
				}
			}
			return super.resolveClass(desc);
		}
	}
}
