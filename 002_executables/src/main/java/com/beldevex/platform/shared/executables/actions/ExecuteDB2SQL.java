/*
 * Runs SQL against a DB2 server by supplying the connection used by the query logic inherited from
 * ExecuteSQL. createConnection passes the inherited connection settings and a server port, which
 * defaults to the DB2 constant in DBConnectionFactory, to DBConnectionFactory. main shows a
 * one-off read query.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.util.db.DBConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class represent step ExecuteDB2SQL.
 */
@ActionDescriptor(name = "Execute SQL Query on IBM DB2 Server", description = "This step executes any type of SQL on IBM DB2 server.", category = "Databases")
public class ExecuteDB2SQL extends ExecuteSQL {

    /**
     * Initialized from the factory's DB2 constant; the descriptor's default string is 50000.
     */
    @ParameterDescriptor(description = "The database server port name", out = false, defaultValueAsString = "50000")
    private int serverPort = DBConnectionFactory.DEFAULT_SERVER_PORT_DB2;

    private static final long serialVersionUID = -7246707331564250718L;

    /** {@inheritDoc} */
    @Override
    protected Connection createConnection() throws SQLException {
        // cleanClassLoaderReferences runs in the finally block, so it happens both when a
        // connection is returned and when the SQLException is rethrown to the caller.
        try {
            return DBConnectionFactory.getDB2SQLConnection(driverClassName, serverName, userName, userPassword,
                                                           serverPort, databaseName, connectionString);
        } catch (SQLException e) {
            throw e;
        } finally {
            cleanClassLoaderReferences();
        }
    }

    /**
     * Runs a sample query against a DB2 server.
     *
     * @param args
     *            not used.
     */
    public static void main(String[] args) {
        // Sets up a read query, with isUpdate false, against a fixed sample server, runs execute
        // and prints the result description.
        ExecuteDB2SQL db2 = new ExecuteDB2SQL();
        db2.setDatabaseName("beldevex1");
        db2.setIsUpdate(false);
        db2.setServerName("db2-server.example");
        db2.setServerPort(50001);
        db2.setSQLQueryToExecute("select * from \"Schema1\".\"Table1\"");
        db2.setUserName("db2inst1");
        db2.setUserPassword(new Password("<password>"));

        Result result1 = db2.execute();
        System.out.println(result1.getDescription());
    }

    /**
     * Returns the database server port name.
     *
     * @return the database server port name.
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * Sets the database server port name.
     *
     * @param serverPort
     *            The database server port name
     */
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

}
