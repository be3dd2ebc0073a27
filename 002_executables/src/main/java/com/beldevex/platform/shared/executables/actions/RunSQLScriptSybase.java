/*
 * Runs a SQL script file against a Sybase database, using a named database instead of report
 * files. It reads the script, opens a connection and runs the script, then closes everything.
 * Failures at each stage are logged and returned as a failed BooleanResult. Once the connection
 * exists, the finally block closes the script reader and the connection.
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

@ActionDescriptor(name = "Run SQL File on Sybase Database Server", 
        description = "This step executes any type of *.sql file on Sybase Database Server.", category = {"Databases"})
public class RunSQLScriptSybase extends RunSQLScript {

    @ParameterDescriptor(description = "The database name to connect to", nullable = false, out = false, order = 2)
    protected String databaseName;
    
    // The field starts at the factory's Sybase port constant, while the annotation gives 5000 as
    // the text default.
    @ParameterDescriptor(description = "The database port", in = true, out = false, defaultValueAsString = "5000")
    private int serverPort = DBConnectionFactory.DEFAULT_SERVER_PORT_SYBASE;

    private static final long serialVersionUID = -246067998289882537L;

    @Override
    public Result execute() {
        Reader fileReader = null;
        Connection con = null;
        try {
            fileReader = SQLScriptUtil.getASCIIStringFromFile(SQLFileToExecute);
        } catch (FileNotFoundException e) {
            _log.error("File not found: " + SQLFileToExecute, e);
            return new BooleanResult(false, "Cannot find file [" + SQLFileToExecute + "]");
        } catch (UnsupportedEncodingException e) {
            _log.error("Error in SQL script file: " + SQLFileToExecute, e);
            // Only the exception message is returned here, without the file name.
            return new BooleanResult(false, e.getMessage());
        } catch (Exception e) {
            _log.error("Exeption reading file: " + SQLFileToExecute, e);
            return new BooleanResult(false, "Cannot Process SQL script file [" + SQLFileToExecute);
        }
        
        try {
            // The argument order differs from the Oracle factory call: here the credentials come
            // before the port.
            con = DBConnectionFactory.getSybaseSQLConnection(driverClassName, serverName, userName, 
                    userPassword, serverPort, databaseName, connectionString);
        } catch (SQLException e) {
            _log.error(e.getMessage(), e);
            return new BooleanResult(false, "Cannot establish database connection: " + e.getMessage(), e);
        }

        try {
            // This runner constructor takes no output or error writers, so no report files are
            // written for this database.
            SQLScriptRunner runnerSQL = new SQLScriptRunner(con, autoCommit, stopOnError, delimiters);
            runnerSQL.runScript(fileReader);
        } catch (Throwable e) {
            _log.error("Fail to run script " + SQLFileToExecute, e);
            return new BooleanResult(false, "Fail to run script [" + SQLFileToExecute + "]: " + e.getMessage(), e);
        } finally {
            // Unlike failures while reading or connecting, a failure to close the reader is only
            // logged and does not change the result.
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    _log.warn("Cannot close file reader for the sql script", e);
                }
            }
            // The connection is closed after the reader, and this happens after a successful run
            // and after a failed one alike.
            closeConnection(con);
        }
        return new BooleanResult(true, "Script [" + SQLFileToExecute + "] run successfully on Sybase Database Server [" + serverName + "]");
    }
}
