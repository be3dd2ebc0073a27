package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;

import java.util.ArrayList;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Telnet Action
 * <p>
 * The Telnet action allows connection to a remote telnet server in order to
 * issue commands and read outputs.<br>
 * The action supports execution of telnet commands (such as Execute Script,
 * Start / Stop Service, List unix processes, etc').
 * <p>
 * The Telnet Session Action Parameters:<br>
 * {@link #telnetHost} - The Hostname to connect to using the telnet protocol
 * <br>
 * {@link #userName} - The user to attempt to connect to the telnet service
 * using <br>
 * {@link #userPassword} - The password for the user to login to the telnet
 * session user name must be provided in order to supply password <br>
 * {@link #loginPrompt} -The expected prompt from the telnet server session,
 * when asked to enter a user name<br>
 * {@link #passwordPrompt} -The expected prompt from the telnet server session,
 * when asked to enter a password<br>
 * {@link #loginSuccessfullPrompt} - The prompt expected from the telnet server,
 * to signal session startup and readiness for commands<br>
 * {@link #telnetPort} - The telnet port to connect to. default = 23 <br>
 * {@link #telnetCommands} - An array of commands to send over to the telnet
 * server, one by one.<br>
 * {@link #prompt} - The expected prompt signaling the readiness of the telnet
 * server to receive and run the next command
 * <p>
 * The Telnet Session Action Return values:<br>
 * BooleanResult() - indicating whether the Telnet session was successfull. <br>
 * {@link #outputValue} - The combined output values from all the telnet
 * commands sent. <br>
 *
 */
@ActionDescriptor(name = "Telnet Session", description = "Provides ability to create a Telnet session, authenticate and send telnet commands to the remote telnet server.", category = {
		"Network", "Processes"
	})
public class TelnetAction extends Action {
	// Telnet session action: connects, optionally logs in, then sends each command in order and
	// waits for the command prompt after each one.
	private static Logger _log = LoggerFactory.getLogger(TelnetAction.class);
	private static final long serialVersionUID = 4293473324814627207L;
	// Pause in milliseconds between consecutive commands, so the host gets a gap between one
	// command finishing and the next being typed.
	private static final long THROTTLE_TIMER = 50;
	// maintain reference to commands executed so that we can get the output of
	// each
	private transient ArrayList<TelnetTask> executedCommands;

	@ParameterDescriptor(description = "The Telnet Host name.", nullable = false, out = false)
	private String telnetHost;

	@ParameterDescriptor(description = "The User name to login with to the Telnet host.", nullable = true, out = false)
	private String userName;

	@ParameterDescriptor(description = "The User password to use with the login user name.", nullable = true, out = false)
	private Password userPassword;

	@ParameterDescriptor(description = "The telnetCommands to execute once connected.", nullable = false, out = false)
	private String[] telnetCommands;

	@ParameterDescriptor(description = "The Telnet port to use.", nullable = true, out = false, defaultValueAsString = "23")
	private Integer telnetPort = 23;

	@ParameterDescriptor(description = "The prompt to expect as the login, once connected.", nullable = true, out = false, defaultValueAsString = "login:")
	private String loginPrompt = "login:";

	@ParameterDescriptor(description = "The prompt to expect as the password, once connected.", nullable = true, out = false, defaultValueAsString = "password:")
	private String passwordPrompt = "password:";

	@ParameterDescriptor(description = "The prompt to expect as successfull login, once connected.", nullable = true, out = false, defaultValueAsString = "Welcome")
	private String loginSuccessfullPrompt = "Welcome";

	@ParameterDescriptor(name = "Telnet output", description = "The output of Telnet's commands", nullable = true, in = false, out = true)
	private String outputValue;

	@ParameterDescriptor(description = "The prompt to expect before each command is sent.", nullable = true, out = false, defaultValueAsString = ">")
	private String prompt = ">";

	@Override
	public void localPreExecution() throws ParametersException {
		// The port may be set to null from outside, even though it has a default, so it is
		// restored to 23 here before the base pre-execution runs.
		if (getTelnetPort() == null) {
			setTelnetPort(23);
		}
		super.localPreExecution();
	}

	// Returns false when the login prompts are not seen within their timeouts, when a command's
	// prompt is not seen, or when anything throws. The connector is stopped on every path.
	public Result execute() {
		TelnetConnector telnetConnector = null;
		// A new list is made on each run, so output from an earlier execution never leaks into
		// this one's output or error text.
		executedCommands = new ArrayList<TelnetTask>();

		try {
			telnetConnector = TelnetConnector.connect(getTelnetHost(), getTelnetPort());
			// Login is skipped only when both user name and password are null. If either one is
			// set, the full login sequence runs.
			if (getUserName() == null && getUserPassword() == null) {
				if (_log.isDebugEnabled()) {
					_log.debug("Telnet Connection has no user name nor password. wait for prompt");
				}
				// With no login, the host must print the success prompt within 15 seconds,
				// otherwise the run falls through to the login failure result.
				if (telnetConnector.waitFor(getLoginSuccessfullPrompt(), 15000)) {
					return runCommands(telnetConnector);
				}
			} else {
				if (_log.isDebugEnabled()) {
					_log.debug("connecting telnet with user name [" + getUserName() + "].");
				}
				// The first step waits for the login prompt, types the user name, then waits for
				// the password prompt.
				TelnetTask loginTask = TelnetTask.create(telnetConnector, getLoginPrompt(), getUserName(), getPasswordPrompt());
				executedCommands.add(loginTask);
				
				//Login
				if (telnetConnector.submit(loginTask)) {
				}
				// The result of the user name step is ignored. The password is still sent, and the
				// password step's success prompt decides whether login worked.
				String password = userPassword == null ? null : userPassword.getPassword();
				// This task has no start prompt, so the password is typed as soon as the previous
				// step returns. A null password is not guarded here.
				TelnetTask passwordTask = TelnetTask.create(telnetConnector, password, getLoginSuccessfullPrompt());
				executedCommands.add(passwordTask);
				if (telnetConnector.submit(passwordTask)) {
					_log.info("Telnet client connected successfully");
					return runCommands(telnetConnector);
				}
			}
			// Reached only when a login prompt times out. The reader thread is stopped before the
			// failure result is built.
			telnetConnector.stop();
			_log.info("Failed to login telnet host [" + getTelnetHost() + "] on port [" + getTelnetPort() + "] Check supplied credentials and prompts..");
			// The failure text ends with the output captured by the last step that ran, which is
			// usually the screen shown at the failed prompt.
			return new BooleanResult(false, "Failed to login to Telnet Host. , " + getLastTelnetOutput(), new LoginException());
		} catch (Exception e) {
			_log.error(e.getMessage(), e);
			// Stop is attempted again on error. If stop itself fails, that second exception is
			// only logged, so the original error is what gets reported.
			try {
				if (telnetConnector != null) {
					telnetConnector.stop();
				}
			} catch (Exception e1) {
				_log.error(e1.getMessage(), e1);
			}
			return new BooleanResult(false, e.getMessage(), e);
		}
	}

	// Sends each command and waits up to the task timeout for the command prompt. It stops at the
	// first command whose prompt is not seen.
	private BooleanResult runCommands(TelnetConnector telnetConnector) throws Exception {
		long startTime = System.currentTimeMillis();
		if (_log.isDebugEnabled()) {
			_log.debug("running [" + getTelnetCommands().length + "] commands on telnet host");
		}
		// A null command array fails here, and the error is reported through the catch in execute.
		for (String command : getTelnetCommands()) {
			if (_log.isDebugEnabled()) {
				_log.debug("running command [" + command + "]");
			}
			TelnetTask task = TelnetTask.create(telnetConnector, command, prompt);
			executedCommands.add(task);
			
			if (telnetConnector.submit(task)) {
			} else {
				telnetConnector.stop();
				// On failure the output value is left unset. Only the result message carries the
				// last task's output.
				return new BooleanResult(false, "Failed to execute Telnet command " + command + ", " + getLastTelnetOutput(), new Exception());
			}
			Thread.sleep(THROTTLE_TIMER);
		}
		// The output value joins the output of every task in order, including the login and
		// password steps, not just the commands.
		telnetConnector.stop();
		StringBuilder sb = new StringBuilder(50);
		for (TelnetTask telnetTask : executedCommands) {
			sb.append(telnetTask.getTelnetOutput());
		}
		setOutputValue(sb.toString());

		// The elapsed time counts only the command phase; for example 2350 ms is reported as 2.35.
		double totalTimeSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
		return new BooleanResult(true, "Telnet Session completed successfully in " + totalTimeSeconds + "seconds, " + getLastTelnetOutput());
	}

	// Gives the output of the most recently created task, or "" when none exist. This can be null
	// if that task never waited for a prompt.
	private String getLastTelnetOutput() {
		if (executedCommands != null && executedCommands.size() > 0) {
			return executedCommands.get(executedCommands.size() - 1).getTelnetOutput();
		}
		return "";
	}

	public String getTelnetHost() {
		return telnetHost;
	}

	public void setTelnetHost(String telnetHost) {
		this.telnetHost = telnetHost;
	}

	public Integer getTelnetPort() {
		return telnetPort;
	}

	public void setTelnetPort(Integer telnetPort) {
		this.telnetPort = telnetPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Password getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(Password userPassword) {
		this.userPassword = userPassword;
	}

	public String[] getTelnetCommands() {
		return telnetCommands;
	}

	public void setTelnetCommands(String[] telnetCommands) {
		this.telnetCommands = telnetCommands;
	}

	public String getLoginPrompt() {
		return loginPrompt;
	}

	public void setLoginPrompt(String loginPrompt) {
		this.loginPrompt = loginPrompt;
	}

	public String getPasswordPrompt() {
		return passwordPrompt;
	}

	public void setPasswordPrompt(String passwordPrompt) {
		this.passwordPrompt = passwordPrompt;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getLoginSuccessfullPrompt() {
		return loginSuccessfullPrompt;
	}

	public void setLoginSuccessfullPrompt(String loginSuccessfullPrompt) {
		this.loginSuccessfullPrompt = loginSuccessfullPrompt;
	}

	public String getOutputValue() {
		return outputValue;
	}

	public void setOutputValue(String outputValue) {
		this.outputValue = outputValue;
	}
}
