/*
 * Shared base for actions that run a SQL script file against a database server. It holds the
 * parameters that the script-running variants share; each carries a ParameterDescriptor giving its
 * description, order and default. Subclasses implement execute() with a database-specific
 * connection and release that connection with closeConnection.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class RunSQLScript extends Action {

	private static final long serialVersionUID = 3486285383500965952L;

	@ParameterDescriptor(description = "The database server name", nullable = false, out = false, order = 1)
	protected String serverName;

	@ParameterDescriptor(description = "The database user name", nullable = false, out = false, order = 3)
	protected String userName;

	@ParameterDescriptor(description = "The database user password", nullable = false, out = false, order = 4)
	protected Password userPassword;

	@ParameterDescriptor(description = "The SQL File path to execute.", nullable = false, out = false, order = 5)
	protected String SQLFileToExecute;

	/**
	 * Subclasses pass this array, together with autoCommit and stopOnError, unchanged to
	 * SQLScriptRunner; the initial value holds ";" and "GO".
	 */
	@ParameterDescriptor(description = "The delimiters used to separate queries in the SQL file.", in = true, out = false, order = 6, defaultValueAsString = "{ ; , GO }")
	protected String[] delimiters = new String[] { ";", "GO" };

	@ParameterDescriptor(description = "Auto Commit. Each statement is in its own transaction which commits immediately", in = true, out = false, defaultValueAsString = "false", order = 6)
	protected boolean autoCommit = false;

	@ParameterDescriptor(description = "Stop on error. Use this property to specify whether the action stops executing on an error (true) or continues to execute despite it", in = true, out = false, defaultValueAsString = "true", order = 7)
	protected boolean stopOnError = true;

	@ParameterDescriptor(description = "Advanced Option. The database driver class name", out = false, order = 14)
	protected String driverClassName;

	@ParameterDescriptor(description = "Advanced Option. The database driver connection string. should be specified if driver class name was specified", out = false, order = 15)
	protected String connectionString;

	@ParameterDescriptor(description = "Advanced Option. Additional properties to pass to database driver. Should be specified as array of key=value pairs. '=' is compulsory", out = false, order = 16)
	protected String[] properties;

	@Override
	public abstract Result execute();

	/**
	 * Accepts null so it can be called from a finally block in every case. A SQLException from
	 * close is only logged, so it never replaces the step's result.
	 */
	protected void closeConnection(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				_log.warn("Cannot close connection", e);
			}
		}
	}

}
