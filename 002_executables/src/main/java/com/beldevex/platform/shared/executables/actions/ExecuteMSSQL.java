/*
 * Runs SQL against a Microsoft SQL Server database by supplying the connection used by the query
 * logic inherited from ExecuteSQL. createConnection hands the inherited settings, the port and the
 * Windows-authentication flag to DBConnectionFactory.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.util.db.DBConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class represent step ExecuteMSSQL.
 */
@ActionDescriptor(name = "Execute SQL Query on Microsoft(c) SQL Server", description = "This step executes any type of SQL on Microsoft(c) SQL Server.", category = "Databases")
public class ExecuteMSSQL extends ExecuteSQL {
    @ParameterDescriptor(description = "The database server port name", out = false, defaultValueAsString = "1433")
    private int serverPort = DBConnectionFactory.DEFAULT_SERVER_PORT_MSSQL;

    /**
     * A boxed Boolean defaulting to FALSE, passed as it is to the factory.
     */
    @ParameterDescriptor(description = "Whether to use Windows authentication to log to the server, when set to 'true'. "
            + "Refer to Beldevex documentation for more info", nullable = true, in = true, out = false, defaultValueAsString = "false")
    private Boolean useWindowsAuthentication = Boolean.FALSE;

    private static final long serialVersionUID = 5435165056726606891L;

    /** {@inheritDoc} */
    @Override
    protected Connection createConnection() throws SQLException {
        // cleanClassLoaderReferences runs in the finally block, after a connection is returned and
        // also when the SQLException is rethrown.
        try {
            return DBConnectionFactory.getMSSQLConnection(driverClassName, serverName, serverPort, databaseName,
                                                          userName, userPassword, useWindowsAuthentication,
                                                          connectionString);
        } catch (SQLException e) {
            throw e;
        } finally {
            cleanClassLoaderReferences();
        }
    }
}
