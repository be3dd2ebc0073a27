package com.beldevex.platform.shared.executables.actions;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.TelnetInputStream;
import sun.net.TelnetOutputStream;

/**
 * Connects to Telnet host in a separate Thread.
 * <p>
 * The Telnet host is connected to using TelnetClient
 *
 * <p>
 * Waits for the desired success output, using the waitFor method.
 *
 * <p>
 * Sends commands to the telnet output using the send command
 */
public class TelnetConnector implements Runnable {
	/**
	 * Runs the telnet reader on its own thread and collects everything received into a shared
	 * buffer. Callers poll that buffer for prompts.
	 */
	private static Logger _log = LoggerFactory.getLogger(TelnetConnector.class);
	// When true, the telnet connector will shutdown
	private volatile boolean shouldRun = true;
	/**
	 * Starts true, so stop() waits even if called before run() begins, and run clears it in
	 * finally.
	 */
	private volatile boolean readerRunning = true;

	private String host;
	private int port;
	/**
	 * These are internal JDK classes, wrapped around the commons-net streams.
	 */
	private TelnetInputStream inputStream;
	private PrintStream outputStream;
	private TelnetClient telnetClient;
	// Raw input buffer
	private StringBuilder rawInput;
	private String lastWaitforInputResult;
	// Last send command buffer index, used as start for capture
	private int lastCommandIndex = 0;

	private static final int CHARACTER_WAIT_PERIOD = 5;
	private static final int WAITING_PERIOD = 50;
	// the telnet connector thread
	private Thread connectorThread;
	private final Object rawInputMutex = new Object();

	private TelnetConnector(String host, int port) {
		this.host = host;
		this.port = port;
		this.telnetClient = new TelnetClient();
		this.rawInput = new StringBuilder();
		connectorThread = new Thread(this, "TelnetConnector");
	}

	@Override
	public void run() {
		_log.info(String.format("Starting TelnetConnector for [%s:%s]", getHost(), getPort()));
		try {
			readerRunning = true;
			TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler("VT220", false, false, true, false);
			// responses to the other side about ECHO requests - of course we
			// will echo!
			EchoOptionHandler echoopt = new EchoOptionHandler(true, false, true, false);
			SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);
			telnetClient.connect(getHost(), getPort());
			// A read blocks for at most 30 seconds, after which an exception ends the reader loop.
			telnetClient.setDefaultTimeout(1000 * 30);
			telnetClient.setSoTimeout(1000 * 30);

			telnetClient.setReaderThread(true);

			telnetClient.addOptionHandler(ttopt);
			telnetClient.addOptionHandler(echoopt);
			telnetClient.addOptionHandler(gaopt);
			setInputStream(new TelnetInputStream(telnetClient.getInputStream(), true));
			setOutputStream(new PrintStream(new TelnetOutputStream(telnetClient.getOutputStream(), true)));

			// The reader polls every WAITING_PERIOD ms and reads only when bytes are available, so
			// it can notice a shutdown between reads.
			while (shouldRun && !Thread.currentThread().isInterrupted()) {
				// read whatever is available into the raw input buffer
				byte[] buff = new byte[1024];
				int ret_read = 0;
				do {
					Thread.sleep(WAITING_PERIOD);
					if (shouldRun) {
						if (getInputStream().available() != 0) {
							ret_read = getInputStream().read(buff);// is blocking

							if (ret_read > 0) {
								synchronized (rawInputMutex) {
									// Bytes are decoded with the platform charset, one chunk at a
									// time, so a multibyte character split across reads may be
									// garbled.
									getRawInput().append(new String(buff, 0, ret_read));
								}
							} else {
								_log.debug("Still reading, should run is " + shouldRun);
							}
						}
					} else {
						_log.debug("Done reading, should run is " + shouldRun);
						break;
					}
					// A negative read means end of stream, which leaves the inner loop. The outer
					// loop then spins until shouldRun becomes false.
					if (!shouldRun || ret_read < 0) {
						break;
					}
				} while (true);

			}
		} catch (IOException e) {
			_log.info(String.format("Error during read of telnet session [%s:%s]", getHost(), getPort()));
			_log.error(e.getMessage());
		} catch (InvalidTelnetOptionException e) {
			_log.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			_log.error(e.getMessage(), e);
		} finally {
			// Cleared on every exit path, so stop() does not wait forever after a connect or read
			// failure.
			readerRunning = false;
		}
	}

	/**
	 * Waits until the requested text is found in the input stream returns true
	 * if the text was found, false if the timeout was exceeded Must be called
	 * synchronously
	 * 
	 * @param text
	 * @param timeout
	 * @return
	 * @throws InterruptedException
	 */
	public boolean waitFor(String text, int timeout) throws InterruptedException {
		// Checks every 60 ms until the deadline. On success and on timeout alike, the buffer is
		// captured and cleared, so each match uses only text received after the previous wait.
		long startTime = System.currentTimeMillis();
		long time = startTime + timeout;
		while (time >= System.currentTimeMillis()) {
			// The buffer is read here under the mutex.
			boolean found;
			synchronized (rawInputMutex) {
				found = getRawInput().lastIndexOf(text) > -1;
			}
			if (found) {
				lastWaitforInputResult = recordLastInputAndReset();
				long totalTime = System.currentTimeMillis() - startTime;
				return true;
			}
			Thread.sleep(60);
		}
		lastWaitforInputResult = recordLastInputAndReset();
		return false;
	}

	/**
	 * record the raw input buffer and resets it
	 * 
	 * @return
	 */
	public String recordLastInputAndReset() {
		String s;
		synchronized (rawInputMutex) {
			s = getRawInput().toString();
			resetRawInput();
		}
		_log.info(s);
		return s;
	}

	/**
	 * Sends the command to the output stream character by character, followed
	 * by a new line
	 * 
	 * @param command
	 */
	public void send(String command) {
		// Each character is flushed separately with a 5 ms gap; for example a 20 character command
		// takes about 100 ms to type.
		for (char c : command.toCharArray()) {
			getOutputStream().print(c);
			getOutputStream().flush();
			try {
				Thread.sleep(CHARACTER_WAIT_PERIOD);
			} catch (InterruptedException e) {
			}
		}
		getOutputStream().println();
		// add to buffer to mimick the later added prompt
		synchronized (rawInputMutex) {
			// A newline is added to the local buffer so captured output shows a line break after
			// each command even when the host does not echo one.
			getRawInput().append("\n");
		}
		getOutputStream().flush();
	}

	public Boolean submit(TelnetTask telnetTask) throws Exception {
		return telnetTask.call();// block here for result
	}

	public void resetLastCommandBuffer() {
		// Gives -1 when the buffer is empty.
		setLastCommandIndex(getRawInput().length() - 1);
	}

	/**
	 * Blocks until the reader loop exits and the thread has died, then closes the streams and the
	 * client. It must not be called again afterwards, because the thread reference becomes null.
	 */
	public void stop() throws IOException {
		setShouldRun(false);
		_log.info("Telnet client disconnecting - should run set to false");
		// make sure we test for the reader in the run method first
		long startTime = System.currentTimeMillis();
		// Waiting for the reader before closing the streams keeps the reader from reading a closed
		// stream.
		while (readerRunning) {
			try {
				Thread.sleep(WAITING_PERIOD);
			} catch (InterruptedException e) {
				_log.error(e.getMessage(), e);
			}
		}

		if (getOutputStream() != null) {
			getOutputStream().close();
		}
		if (getInputStream() != null) {
			getInputStream().close();
		}
		if (telnetClient != null) {
			telnetClient.disconnect();
		}

		_log.info("Stopping TelnetConnector ...");
		// make sure we join (stop) the thread
		while (getConnectorThread().isAlive()) {
			_log.info("Waiting for TelnetConnector to stop ...");
			try {
				Thread.sleep(WAITING_PERIOD);
			} catch (InterruptedException e) {
				_log.error(e.getMessage(), e);
			}
		}
		setConnectorThread(null);
		setTelnetClient(null);
		long stopTime = (System.currentTimeMillis() - startTime) / 1000;
		_log.info("TelnetConnector stopped. It took " + stopTime + " seconds to stop the telnet client");
	}

	/**
	 * Returns as soon as the thread starts. The connection is not yet open, and early prompts are
	 * simply caught later by waitFor's polling.
	 */
	public static TelnetConnector connect(String host, int port) {
		TelnetConnector telnetConnector = new TelnetConnector(host, port);
		telnetConnector.getConnectorThread().start();
		return telnetConnector;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public TelnetInputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(TelnetInputStream inputStream) {
		this.inputStream = inputStream;
	}

	public PrintStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(PrintStream outputStream) {
		this.outputStream = outputStream;
	}

	public boolean isShouldRun() {
		return shouldRun;
	}

	public void setShouldRun(boolean shouldRun) {
		this.shouldRun = shouldRun;
	}

	public TelnetClient getTelnetClient() {
		return telnetClient;
	}

	public void setTelnetClient(TelnetClient telnetClient) {
		this.telnetClient = telnetClient;
	}

	private StringBuilder getRawInput() {
		return rawInput;
	}

	public void resetRawInput() {
		// callers synchronize on rawInputMutex
		rawInput = new StringBuilder();
	}

	public int getLastCommandIndex() {
		return lastCommandIndex;
	}

	public void setLastCommandIndex(int lastCommandIndex) {
		this.lastCommandIndex = lastCommandIndex;
	}

	public Thread getConnectorThread() {
		return connectorThread;
	}

	public void setConnectorThread(Thread connectorThread) {
		this.connectorThread = connectorThread;
	}

	public String getLastWaitforInputResult() {
		return lastWaitforInputResult;
	}
}
