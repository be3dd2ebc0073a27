/*
 * Runs a SQL script file against an Oracle database and reports the outcome as a BooleanResult
 * instead of throwing. execute reads the script through SQLScriptUtil, opens a connection from
 * DBConnectionFactory using the SID, the port and the inherited connection settings, optionally
 * opens writers for the two report files, and hands all of these to SQLScriptRunner. Each stage
 * that fails returns a failed result that starts with "Action failed." and carries the exception.
 * The writers, connection and reader are released in the finally block, so a failure after the
 * connection opens still closes it.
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
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

@ActionDescriptor(name = "Run SQL File on Oracle(c) Database Server", 
        description = "This step executes any type of *.sql file on Oracle(c) Database Server.", category = {"Databases"})
public class RunSQLScriptOracle extends RunSQLScript {

    private static final long serialVersionUID = -6900501879128359777L;

    // DB instance name
    @ParameterDescriptor(description = "The SID of database to connect to", nullable = false, out = false)
    protected String sid;

    // The field starts at the factory's Oracle port constant, while the annotation gives 1521 as
    // the text default for the descriptor.
    @ParameterDescriptor(description = "The database port", out = false, in = true, defaultValueAsString = "1521")
    private int serverPort = DBConnectionFactory.DEFAULT_SERVER_PORT_ORACLE;

    // Optional; when null or empty, no output writer is created and the runner receives null in
    // its place.
    @ParameterDescriptor(description = "The full path of the file to save the error information during execution of sql script." +
            "Note that the directory of the file must already exists, otherwise it reports error.", 
            nullable = true, out = false, in = true, order = 11)
    protected String outPutFilePath;

    @ParameterDescriptor(description = "The full path of the file to save the error information during execution of sql script." +
            "Note that the directory of the file must already exists, otherwise it reports error.", 
            nullable = true, out = false, in = true, order = 12)
    protected String errorFilePath;

    @Override
    public Result execute() {
        // These are declared outside the try blocks so the finally block below can close whatever
        // was actually opened.
        Reader fileReader = null;
        Connection con = null;
        try {
            // Reading fails in one of three ways: a missing file, an unsupported encoding, or any
            // other exception. Each way returns its own failure message.
            fileReader = SQLScriptUtil.getASCIIStringFromFile(SQLFileToExecute);
        } catch (FileNotFoundException e) {
            _log.error("File not found: " + SQLFileToExecute, e);
            return new BooleanResult(false, "Action failed." +
                    "Cannot find file [" + SQLFileToExecute + "]: " + e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            _log.error("Error in SQL script file: " + SQLFileToExecute, e);
            return new BooleanResult(false, "Action failed." +
                    "Error in SQL script file: [" + SQLFileToExecute + "]: " + e.getMessage(), e);
        } catch (Exception e) {
            _log.error("Exeption reading file: " + SQLFileToExecute, e);
            return new BooleanResult(false, "Action failed." + 
                    "Cannot Process SQL script file [" + SQLFileToExecute + "]: " + e.getMessage(), e);
        }
        PrintWriter out = null;
        PrintWriter err = null;

        try {
            // The connection is opened only after the script has been read, so a missing or
            // unreadable file never reaches the database.
            con = DBConnectionFactory.getOracleSQLConnection(driverClassName, serverName, 
                    serverPort, userName, userPassword, sid, connectionString);
        } catch (SQLException e) {
            _log.error(e.getMessage(), e);
            return new BooleanResult(false, "Action failed." + 
                    "Cannot establish database connection: " + e.getMessage(), e);
        }
        
        try {
            if (outPutFilePath != null && !outPutFilePath.isEmpty()) {
                try {
                    // The true argument opens the file in append mode, so repeated runs add to the
                    // report instead of replacing it. If the parent directory is missing, this
                    // throws and the action fails.
                    out = new PrintWriter(new FileWriter(outPutFilePath, true));
                } catch (Exception e) {
                    _log.error("Failed to initialize the out stream for the output file " + outPutFilePath, e);
                    return new BooleanResult(false, "Action failed." +
                            "Cannot initialize the out stream for the output file" 
                            + e.getMessage(), e);
                }
            }
            if (errorFilePath != null && !errorFilePath.isEmpty()) {
                try {
                    err = new PrintWriter(new FileWriter(errorFilePath, true));
                } catch (Exception e) {
                    _log.error("Failed to initialize the out stream for the error output file " + errorFilePath, e);
                    return new BooleanResult(false, "Action failed." +
                            "Cannot initialize the error stream for the error output file" 
                            + e.getMessage(), e);
                }
            }
            // out and err stay null when their path was not given, and they are passed to the
            // runner that way.
            SQLScriptRunner runnerSQL = new SQLScriptRunner(con, autoCommit, stopOnError, out, err, delimiters);
            runnerSQL.runScript(fileReader);
        } catch (Throwable e) {
            _log.error("Fail to run script " + SQLFileToExecute, e);
            return new BooleanResult(false, "Action failed." +
                    "Fail to run script [" + SQLFileToExecute + "]: " + e.getMessage(), e);
        } finally {
            // This runs on every exit from the try, including the early returns for writer
            // failures, so the connection opened above is released on those paths too.
            if (out != null) {
                out.close();
            }
            if (err != null) {
                err.close();
            }
            closeConnection(con);
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    _log.warn("Cannot close file reader for the sql script", e);
                    // A return inside finally replaces any result the try produced. A failure to
                    // close the reader therefore turns even a successful run into a failed result.
                    return new BooleanResult(false, "Action failed. " +
                            "Cannot close file reader for the sql script " +
                             e.getMessage(), e);
                }
            }
        }
        // This is reached only when the script ran and every resource closed without error.
        return new BooleanResult(true, "Action succeed." + 
                "Script [" + SQLFileToExecute + "] run successfully on Oracle(c) Database Server [" + serverName + "]");
    }
}
