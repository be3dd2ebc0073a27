/*
 * Specializes the SQL action for Sybase. Connections come from DBConnectionFactory with a server
 * port added, and each statement sent loses a trailing semicolon.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.util.db.DBConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

@ActionDescriptor(name = "Execute SQL Query on Sybase Database Server", 
		description = "This step executes any type of SQL on Sybase Database Server.", category = "Databases")
public class ExecuteSybaseSQL extends ExecuteSQL {

	
	private static final long serialVersionUID = 7449296617323328642L;
	
	@ParameterDescriptor(description = "The database server port name", out = false, defaultValueAsString = "5000")
	private int serverPort = DBConnectionFactory.DEFAULT_SERVER_PORT_SYBASE;
	
	@Override
	protected String normalizeStatement(String st) {
		// Cuts at the last ';' only when the trimmed text ends with one, so 'select 1; ' becomes
		// 'select 1', dropping the trailing space too.
		if (st.trim().endsWith(";")) {
			return st.substring(0, st.lastIndexOf(";"));
		}
		return st;
	}

	@Override
	protected Connection createConnection() throws SQLException {
		try {
			return DBConnectionFactory.getSybaseSQLConnection(this.driverClassName, this.serverName, this.userName, this.userPassword, this.serverPort, this.databaseName, this.connectionString);
		} catch (SQLException e) {
			throw e;
		} finally {
			// The finally runs whether or not the connection succeeded, deregistering drivers
			// loaded by this class loader.
			cleanClassLoaderReferences();
		}
	}		
}
