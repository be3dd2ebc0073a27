/*
 * Runs a SQL script file on a Microsoft SQL Server in three stages, and an error in any stage
 * returns a failed BooleanResult. First the file is read into a Reader, then a connection is
 * opened through DBConnectionFactory with optional Windows authentication, then SQLScriptRunner
 * runs the reader. The runner also gets the user's choice on pound-sign comments. Once the script
 * stage starts, a finally block closes the reader and the connection, and success reports the file
 * and server names.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.db.DBConnectionFactory;
import com.beldevex.platform.shared.util.db.SQLScriptRunner;
import com.beldevex.platform.shared.util.db.SQLScriptUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

@ActionDescriptor(name = "Run SQL File on Microsoft(c) SQL Server", description = "This step executes any type of *.sql file on Microsoft(c) SQL Server.", category = "Databases")
public class RunSQLScriptMSSQL extends RunSQLScript {

	private static final long serialVersionUID = -2919602802423240173L;

	@ParameterDescriptor(description = "The database name to connect to", nullable = false, out = false, order = 2)
	protected String databaseName;

	/**
	 * Starts at the factory's SQL Server port constant and is passed to getMSSQLConnection.
	 */
	@ParameterDescriptor(description = "The database port", out = false, in = true, defaultValueAsString = "1433")
	private int serverPort = DBConnectionFactory.DEFAULT_SERVER_PORT_MSSQL;

	/**
	 * Boxed so it may be null; it is passed as is to getMSSQLConnection, which decides how a null
	 * value and the user name and password are treated.
	 */
	@ParameterDescriptor(description = "Whether to use Windows authentication to log to the server, when set to 'true'. Refer to Beldevex documentation for more info", nullable = true, in = true, out = false, defaultValueAsString = "false")
	private Boolean useWindowsAuthentication = Boolean.FALSE;

	/**
	 * Given to SQLScriptRunner as its last argument; the MySQL variant fills the same argument
	 * with a fixed true, while here the user chooses.
	 */
	@ParameterDescriptor(description = "Pound character (#) can be used as start of line comment", out = false, in = true, defaultValueAsString = "false")
	private boolean supportPoundComment = false;

	@Override
	public Result execute() {
		Reader fileReader = null;
		Connection con;
		try {
			// File-read failures are told apart by type: a missing file, an unsupported encoding,
			// and any other exception each produce their own message.
			fileReader = SQLScriptUtil.getASCIIStringFromFile(SQLFileToExecute);
			con = null;
		} catch (FileNotFoundException e) {
			_log.error("File not found: " + SQLFileToExecute, e);
			return new BooleanResult(false, "Cannot find file [" + SQLFileToExecute + "]");
		} catch (UnsupportedEncodingException e) {
			_log.error("Error in SQL script file: " + SQLFileToExecute, e);
			return new BooleanResult(false, e.getMessage());
		} catch (Exception e) {
			_log.error("Exeption reading file: " + SQLFileToExecute, e);
			return new BooleanResult(false, "Cannot Process SQL script file [" + SQLFileToExecute);
		}
		try {
			// The arguments follow the order getMSSQLConnection takes: port and database before
			// the credentials, then the authentication flag and the optional connection string.
			con = DBConnectionFactory.getMSSQLConnection(driverClassName, serverName, serverPort, databaseName,
					userName, userPassword, useWindowsAuthentication, connectionString);
		} catch (SQLException e) {
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, "Cannot establish database connection: " + e.getMessage(), e);
		}
		try {
			SQLScriptRunner runnerSQL = new SQLScriptRunner(con, autoCommit, stopOnError, delimiters,
					supportPoundComment);
			runnerSQL.runScript(fileReader);
		} catch (Throwable e) {
			_log.error("Fail to run script " + SQLFileToExecute, e);
			return new BooleanResult(false, "Fail to run script [" + SQLFileToExecute + "]: " + e.getMessage(), e);
		} finally {
			// This runs on both success and failure of the script; the reader is closed before the
			// connection.
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					_log.warn("Cannot close file reader for the sql script", e);
				}
			}
			closeConnection(con);
		}
		return new BooleanResult(true, "Script [" + SQLFileToExecute + "] run successfully on Microsoft(c) SQL Server ["
				+ serverName + "]");
	}

}
