/*
 * Runs a SQL script file on a MySQL server in three stages, and an error in any stage returns a
 * failed BooleanResult. First the file is read into a Reader, then a connection is opened through
 * DBConnectionFactory, then SQLScriptRunner runs the reader. Once the script stage starts, a
 * finally block closes the reader and the connection, and success reports the file and server
 * names.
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

@ActionDescriptor(name = "Run SQL File on MySQL Server", description = "This step executes any type of *.sql file on MySQL Server.", category = "Databases")
public class RunSQLScriptMySQL extends RunSQLScript {

	private static final long serialVersionUID = 1249789466292614462L;

	@ParameterDescriptor(description = "The database name to connect to", nullable = false, out = false, order = 2)
	protected String databaseName;

	/**
	 * Starts at the factory's MySQL port constant and is passed to getMySQLConnection.
	 */
	@ParameterDescriptor(description = "The database port", in = true, out = false, defaultValueAsString = "3306")
	private int serverPort = DBConnectionFactory.DEFAULT_SERVER_PORT_MYSQL;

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
			con = DBConnectionFactory.getMySQLConnection(driverClassName, serverName, serverPort, databaseName,
					userName, userPassword, connectionString);
		} catch (SQLException e) {
			_log.error(e.getMessage(), e);
			return new BooleanResult(false, "Cannot establish database connection: " + e.getMessage(), e);
		}
		try {
			// The last argument is fixed to true; the MSSQL variant passes supportPoundComment in
			// this same place, so MySQL scripts always run with that option on.
			SQLScriptRunner runnerSQL = new SQLScriptRunner(con, autoCommit, stopOnError, delimiters, true);
			runnerSQL.runScript(fileReader);
		} catch (Throwable e) {
			// Catching Throwable turns any error from the runner, checked or not, into a failed
			// result with its message.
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
		return new BooleanResult(true, "Script [" + SQLFileToExecute + "] run successfully on MySql server ["
				+ serverName + "]");
	}

}
