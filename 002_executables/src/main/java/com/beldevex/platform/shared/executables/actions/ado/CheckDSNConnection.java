/*
 * Tests whether a named ODBC data source can be opened through the ADO Connection COM object, and
 * reports the outcome as a BooleanResult. execute first rejects hosts that fail the OS filter. It
 * then initialises COM on the calling thread, creates the object in-process and sets a connection
 * string built from the DSN and the optional credentials. Next it opens the connection, reads its
 * state property and closes it again. Once the try block is entered, the finally block releases
 * the dispatch object and uninitialises COM, so those calls stay paired with the initialisation.
 */
package com.beldevex.platform.shared.executables.actions.ado;

import com.jniwrapper.win32.automation.Automation;
import com.jniwrapper.win32.automation.AutomationException;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.CoInit;
import com.jniwrapper.win32.com.ComFunctions;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

@ActionDescriptor(
        name = "Test DSN connection",
        description = "Tests predefined DSN connection. If username and password are not specified, NT authentication will be used based on identity " +
                "of the agent that actually executes the step. Supported OS: Windows.",
        category = "Databases"
)
public class CheckDSNConnection extends Action {

	/**
	 * ProgID that is turned into a CLSID when the in-process COM object is created.
	 */
	public static final String ADO_CONNECTION_PROGID = "ADODB.Connection";
	@ParameterDescriptor(description = "DSN to test.", nullable = false, out = false)
	private String  DSNname	= null;
	
	@ParameterDescriptor(description = "Username to use.", nullable = true, out = false)
	private String  userName = null;
	
	@ParameterDescriptor(description = "Password to use.", nullable = true, out = false)
	private String  userPass = null;

	/**
	 * Hidden parameter that is passed to UtilsPack.filterOS and joined into the error message when
	 * the host OS does not match.
	 */
	@ParameterDescriptor(description = "List of supported OSes", hidden = true)
	private String[] oses = {"Windows"};
	
	private static final long serialVersionUID = -7455306807958167664L;

	@Override
	public Result execute() {
		// Returns false before any COM call is made, so unsupported hosts never reach the
		// Windows-only automation code.
		if (!UtilsPack.filterOS(oses)) {
			String osmsg = UtilsPack.join(oses, ", ");
			String msg = UtilsPack.join(new String[] {"Incompatible OS. This action is for ",
					osmsg, " OSes only."});

			_log.error(msg);
			return new BooleanResult(false, msg);
		}
	
		// Initialises an apartment-threaded COM apartment for this thread; the matching
		// coUninitialize sits in the finally block, which runs on every exit from the try below.
		ComFunctions.coInitializeEx(CoInit.APARTMENTTHREADED);
		IDispatchImpl dispatch = null;
		try {
			dispatch = new IDispatchImpl(CLSID.createFromProgID(ADO_CONNECTION_PROGID), ClsCtx.INPROC_SERVER);
			Automation automation = new Automation(dispatch, true);
			String connectionString;
			// A null username omits UID and PWD, which the descriptor says falls back to NT
			// authentication. An empty username still takes the credential branch. With a username
			// but a null password, %s formats the password as the text "null".
			if (getUserName() == null){
				connectionString = String.format("DSN=%s;", getDSNname());
				_log.debug("Using connection string [" + connectionString + "]");
			} else {
				connectionString = String.format("DSN=%s;UID=%s;PWD=%s;",getDSNname(), getUserName(), getUserPass());
				// Logs a second formatted copy of the connection string with the password replaced
				// by asterisks, so the real password never reaches the debug log.
				_log.debug("Using connection string [" + String.format("DSN=%s;UID=%s;PWD=*******;",getDSNname(), getUserName()) + "]");
			}
			automation.setProperty("ConnectionString", connectionString);
			_log.debug("Opening the connection");
			automation.invoke("Open");
			_log.debug("Checking status of the connection");
			Variant stateValue = automation.getProperty("state");
			_log.debug("The status of the connection id [" + stateValue.getIntVal().getValue() + "]");
			boolean isOpen = false;
			// ADO reports 1 (adStateOpen) for an open connection; any other state value leaves
			// isOpen false and yields a failed result.
			if (stateValue.getIntVal().getValue() == 1){
				isOpen = true;
			}
			_log.debug("Closing the connection");
			// The connection is closed before the result is built, so only the recorded flag
			// decides the outcome.
			automation.invoke("close");
			if(isOpen){
				return new BooleanResult(true, "Connection [" + getDSNname() + "] is OK");
			} else {
				return new BooleanResult(false, "Connection [" + getDSNname() + "] is not OK");
			}
		} catch (AutomationException ae) {
			_log.error(ae.getExceptionInformation().getBstrDescription(), ae);
			return new BooleanResult(false, ae.getExceptionInformation().getBstrDescription());
		} finally {
			// A failure in release is caught here so that coUninitialize still runs.
			try {
				if (dispatch != null) {
					dispatch.release();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			ComFunctions.coUninitialize();
		}
		
	}

    public String getDSNname() {
		return DSNname;
	}

	public void setDSNname(String dSNname) {
		DSNname = dSNname;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPass() {
		return userPass;
	}

	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}

}
