/*
 * Opens a MySQL connection for the SQL-running action it extends, and adds a server port input
 * that defaults to DBConnectionFactory.DEFAULT_SERVER_PORT_MYSQL. createConnection passes the
 * inherited connection settings and this port to DBConnectionFactory.getMySQLConnection and
 * returns the result; an SQLException reaches the caller unchanged.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.util.db.DBConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Executes SQL query on MySQL database
 *
 */
@ActionDescriptor(name = "Execute SQL Query on MySQL", description = "This step executes any type of SQL on MySQL database server.", category = "Databases")
public class ExecuteMySQL extends ExecuteSQL {

	@ParameterDescriptor(description = "The database server port name", out = false, defaultValueAsString = "3306")
	private int serverPort = DBConnectionFactory.DEFAULT_SERVER_PORT_MYSQL;

	private static final long serialVersionUID = 4780663404718737311L;

	@Override
	protected Connection createConnection() throws SQLException {
		Connection connection = null;

		try {
			connection = DBConnectionFactory.getMySQLConnection(driverClassName, serverName, serverPort, databaseName, userName, userPassword, connectionString);
		} catch (SQLException e) {
			throw e;
		} finally {
			// Placed in finally, so it runs whether the connection opened or failed.
			cleanClassLoaderReferences();
		}

		return connection;
	}


}
