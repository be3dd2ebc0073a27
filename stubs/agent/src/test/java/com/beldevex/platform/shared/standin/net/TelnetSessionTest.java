package com.beldevex.platform.shared.standin.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Telnet Session against a scripted telnet peer on 127.0.0.1: "login: ", "Password: ", then
 * "Welcome" and a "$ " prompt after each command, which it answers with "you said: ...". Telnet
 * option negotiation from the client is read and ignored.
 */
class TelnetSessionTest {

	private static final String STEP = "com.beldevex.platform.shared.executables.actions.TelnetAction";

	static ServerSocket server;
	static final List<String> commands = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startPeer() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> converse(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@AfterAll
	static void stopPeer() throws IOException {
		server.close();
	}

	private static void converse(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true) {
				write(out, "login: ");
				String user = readLine(in);
				write(out, "Password: ");
				String pass = readLine(in);
				if (user == null || pass == null) {
					return;
				}
				if (user.equals("tester") && pass.equals("secret")) {
					break;
				}
				write(out, "\r\nLogin incorrect\r\n");
			}
			write(out, "\r\nWelcome tester\r\n$ ");
			for (String line; (line = readLine(in)) != null;) {
				commands.add(line);
				write(out, "you said: " + line + "\r\n$ ");
			}
		} catch (IOException e) {
			// the client hung up
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** One line without its line end; IAC option commands (and sub-negotiations) are skipped. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1;) {
			if (c == 255) {
				int cmd = in.read();
				if (cmd == 250) {
					while (!(in.read() == 255 && in.read() == 240)) {
					}
				} else if (cmd >= 251) {
					// A cmd of 255 (an escaped 255 data byte) also swallows the byte after it,
					// unlike a telnet server, which reads IAC IAC as a single data byte 255.
					in.read();
				}
			} else if (c == '\n') {
				return sb.toString();
			} else if (c != '\r' && c != 0) {
				sb.append((char) c);
			}
		}
		return null;
	}

	private static Run session(String password, String... commandList) {
		return AgentStandIn.run(STEP, "telnetHost=127.0.0.1", "telnetPort=" + server.getLocalPort(), "userName=tester",
				"userPassword=" + password, "passwordPrompt=Password:", "prompt=$",
				"telnetCommands=" + String.join(",", commandList));
	}

	@Test
	void logsInAndRunsEachCommand() {
		commands.clear();
		Run r = session("secret", "uname -a", "date");
		assertTrue(r.result.isResult(), r.result.getDescription());
		assertEquals(List.of("uname -a", "date"), commands);
		String output = (String) r.out("outputValue");
		assertTrue(output.contains("Welcome tester") && output.contains("you said: uname -a")
				&& output.contains("you said: date"), output);
	}

	@Test
	void commandWithoutPromptKeepsItsOutput() {
		Run r = AgentStandIn.run(STEP, "telnetHost=127.0.0.1", "telnetPort=" + server.getLocalPort(), "userName=tester",
				"userPassword=secret", "passwordPrompt=Password:", "prompt=<null>", "telnetCommands=date");
		assertTrue(r.result.isResult(), r.result.getDescription());
		String output = (String) r.out("outputValue");
		assertTrue(output.contains("you said: date"), output);
	}

	@Test
	void wrongPasswordFailsTheLogin() {
		commands.clear();
		Run r = session("wrong", "date");
		assertFalse(r.result.isResult());
		assertTrue(r.result.getDescription().startsWith("Failed to login to Telnet Host")
				&& r.result.getDescription().contains("Login incorrect"), r.result.getDescription());
		assertTrue(commands.isEmpty());
	}
}
