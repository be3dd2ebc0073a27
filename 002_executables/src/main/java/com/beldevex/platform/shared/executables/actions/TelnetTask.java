package com.beldevex.platform.shared.executables.actions;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A unique Callable of Boolean, which sends the given command via the
 * telnetConnector. It provides the inbound linkage betwee the commands action
 * and the telnetConnector through the inner method send
 * 
 * 
 */
public class TelnetTask implements Callable<Boolean>, Delayed {
	/**
	 * Runs one step synchronously on the caller's thread: optionally wait for a start prompt, type
	 * the command, then wait for the success prompt.
	 */
	private static Logger _log = LoggerFactory.getLogger(TelnetTask.class);
	private TelnetConnector telnetConnector;
	private Boolean successful;
	private String startPrompt;
	private String command;
	private String successPrompt;
	private String telnetOutput;
	/**
	 * Both prompt waits use a 15 second limit.
	 */
	private static final int PROMPT_TIMEOUT = 15000;

	private TelnetTask(TelnetConnector telnetConnector, String startPrompt, String command, String successPrompt) {
		this.telnetConnector = telnetConnector;
		this.startPrompt = startPrompt;
		this.command = command;
		this.successPrompt = successPrompt;
	}

	public static TelnetTask create(TelnetConnector telnetConnector, String startPrompt, String command, String successPrompt) {
		return new TelnetTask(telnetConnector, startPrompt, command, successPrompt);
	}

	public static TelnetTask create(TelnetConnector telnetConnector, String command, String successPrompt) {
		return new TelnetTask(telnetConnector, null, command, successPrompt);
	}

	@Override
	public Boolean call() throws Exception {
		// maybe not ready, wait for start prompt
		if (getStartPrompt() != null) {
			// telnetOutput is set by these prompt waits, or by the recorded input when there is
			// no success prompt.
			if (!waitFor(getStartPrompt(), PROMPT_TIMEOUT)) {
				return Boolean.FALSE;
			}
		}

		send(getCommand());
		// wait for output result prompt
		if (getSuccessPrompt() != null) {
			if (!waitFor(getSuccessPrompt(), PROMPT_TIMEOUT)) {
				return Boolean.FALSE;
			}
		} else {
			_log.debug("Telnet client got no success prompt - waiting for 1 second");
			// With no success prompt, the task waits a fixed second and then records whatever
			// arrived, so that text is kept as the task's output.
			Thread.sleep(1 * 1000);
			telnetOutput = telnetConnector.recordLastInputAndReset();
		}
		return Boolean.TRUE;
	}

	private void send(String command) {
		getTelnetConnector().send(command);
	}

	/**
	 * Always reports a fixed delay of five seconds
	 */
	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(5000, TimeUnit.MILLISECONDS);
	}

	/**
	 * There is no ordering between tasks; all compare as equal
	 */
	@Override
	public int compareTo(Delayed o) {
		return 0;
	}

	/**
	 * wait for the requested output indication of the command Use with caution
	 * the command may result in a lot of telnet chatter without any relation to
	 * the completion of the command
	 * 
	 * throws InterruptedException
	 */
	private boolean waitFor(String text, int timeout) throws InterruptedException {
		boolean result = getTelnetConnector().waitFor(text, timeout);
		telnetOutput = getTelnetConnector().getLastWaitforInputResult();
		return result;
	}

	public String getStartPrompt() {
		return startPrompt;
	}

	public void setStartPrompt(String startPrompt) {
		this.startPrompt = startPrompt;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getSuccessPrompt() {
		return successPrompt;
	}

	public void setSuccessPrompt(String successPrompt) {
		this.successPrompt = successPrompt;
	}

	public TelnetConnector getTelnetConnector() {
		return telnetConnector;
	}

	public void setTelnetConnector(TelnetConnector telnetConnector) {
		this.telnetConnector = telnetConnector;
	}

	/**
	 * This throws a NullPointerException when unboxing if the setter was never called.
	 */
	public boolean getSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public String getTelnetOutput() {
		return telnetOutput;
	}
}
