/*
 * Runs one SQL text, or a batch of statements, against an Oracle database and turns the outcome
 * into a result object for the action framework. The entry method validates the settings, opens
 * optional append-mode log files, connects, prepares and executes, optionally commits, then builds
 * the result. Connection details come from inherited fields, and the Oracle specifics are supplied
 * here. The connection, statements, result set and the two writers live in instance fields so that
 * one shared close routine can release them on every exit path. The batch path splits the text
 * into commands, runs each one, and sums their update counts.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.MessageUtils;
import com.beldevex.platform.shared.util.db.DBConnectionFactory;
import com.beldevex.platform.shared.utils.FileUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Exposed as a step in the Databases category; values of the annotated fields below are filled in
 * by the framework before execute is called.
 */
@ActionDescriptor(
		name = "Execute SQL Query on Oracle(c) Database Server",
		description = "This step executes any type of SQL on Oracle(c) Database Server.",
		category = "Databases")
public class ExecuteOracleSQL extends ExecuteSQL {

	/**
	 * Passed to the connection factory together with the host, port, credentials and connection
	 * string.
	 */
	@ParameterDescriptor(
			description = "The SID of database to connect to",
			nullable = false,
			out = false
			)
	protected String sid;
	
	/**
	 * Hidden and not passed to the connection factory; the SID identifies the database instead.
	 */
	@ParameterDescriptor(
			description = "The database to connect to",
			hidden = true,
			out = false
			)
	protected String databaseName;
	
	/**
	 * The initializer and the annotation default both give the usual Oracle listener port.
	 */
	@ParameterDescriptor(
			description = "The database server port name",
			out = false,
			defaultValueAsString = "1521")
	private int serverPort = DBConnectionFactory.DEFAULT_SERVER_PORT_ORACLE;
	
	/**
	 * When false, all statements run in one transaction that is committed once after everything
	 * has executed.
	 */
	@ParameterDescriptor(
			description = "Auto Commit. Each statement is in its own transaction which commits immediately",
			in = true,
			out=false,
			defaultValueAsString = "false",
			order = 20)
	private boolean autoCommit = false;

	/**
	 * Opened in append mode, so progress lines from earlier runs are kept and new ones are added
	 * after them.
	 */
	@ParameterDescriptor(
			description = "The full path of the file to save the running information during execution of sql query." +
					"Note that the directory of the file must already exists, otherwise it reports error.",
			nullable = true,
			out = false,
			in = true,
			order = 21)
	private String outPutFilePath;
	
	/**
	 * Same append behaviour as the output file, but it receives prepared-statement, execution and
	 * result-processing errors.
	 */
	@ParameterDescriptor(
			description = "The full path of the file to save the error information during execution of sql query." +
					"Note that the directory of the file must already exists, otherwise it reports error.",
			nullable = true,
			out = false,
			in = true,
			order = 22)
	private String errorFilePath;
	
	/**
	 * Holds the driver's initial auto-commit setting, so that switching is done only when it
	 * differs from the requested mode.
	 */
	private boolean originalAutoCommit = true;
	
	private PrintWriter out = null;
	private PrintWriter err = null;
	private static final long serialVersionUID = 8028606437382606803L;

	/**
	 * Removes the last semicolon when the trimmed text ends with one, and anything after it; e.g.
	 * "select 1 from dual; " becomes "select 1 from dual", while "a;;" becomes "a;".
	 */
	@Override
	protected String normalizeStatement(String st) {
		if (st.trim().endsWith(";")) {
			return st.substring(0,st.lastIndexOf(";"));
		} else {
			return st;
		}
		
	}
	
	/**
	 * Any SQLException from the factory is passed on unchanged, and the class loader cleanup in
	 * finally runs on both success and failure.
	 */
	@Override
	protected Connection createConnection() throws SQLException {
		
		try {
			return DBConnectionFactory.getOracleSQLConnection(this.driverClassName,
															  this.serverName,
															  this.serverPort,
															  this.userName,
															  this.userPassword,
															  this.sid,
															  this.connectionString);
		} catch (SQLException e) {
			throw e;
		} finally {
			cleanClassLoaderReferences();
		}
	}

	/**
	 * Each stage returns a failed BooleanResult on its first error and closes every open handle
	 * before doing so. A success is returned only after the result table or the affected-line
	 * check has been produced.
	 */
	@Override
	public Result execute() {

		// Only these four leading keywords are checked after lowercasing and trimming; e.g. "
		// INSERT into t ..." with isUpdate false is rejected here.
		if (!this.isUpdate) {
			final String sqlQuery = this.getSQLQueryToExecute().toLowerCase().trim();
			if (sqlQuery.startsWith("create") || sqlQuery.startsWith("update") || sqlQuery.startsWith("insert") || sqlQuery.startsWith("delete")) {
				return new BooleanResult(false, "Action failed."+"is Update field must be set to true for create, update, insert, or delete queries");
			}
		}

		if (this.batchMode && !this.isUpdate) {
			return new BooleanResult(false, "Action failed."+"Batch mode is available only in UPDATE mode");
		}

		// Checked before any file or connection is opened, so an unsupported CSV encoding fails
		// without side effects; a null or empty encoding passes.
		if (this.csvFileEncoding != null && !this.csvFileEncoding.isEmpty() && !Charset.isSupported(this.csvFileEncoding)) {
			String msg = "File encoding '"+this.csvFileEncoding+"' not supported.";
			_log.error(msg);
			return new BooleanResult(false, "Action failed."+msg);
		}
		
		// the writers are kept in fields so that closeAllHandles can close them
		this.out = null;
		this.err = null;
		
		
		if(this.outPutFilePath != null && !this.outPutFilePath.isEmpty()){
			try {
				// The FileWriter is opened with append set to true.
				out = new PrintWriter(new FileWriter(this.outPutFilePath,true));
			} catch (Exception e) {
				_log.error("Failed to initialize the out stream for the output file "+this.outPutFilePath,
						e);
				return new BooleanResult(false,
						 "Action failed.Cannot initialize the out stream for the output file"
								 +e.getMessage(), e);
			}
		}
		
		if(this.errorFilePath != null && !this.errorFilePath.isEmpty()){
			try {
				err = new PrintWriter(new FileWriter(this.errorFilePath,true));
			} catch (Exception e) {
				_log.error("Failed to initialize the out stream for the error output file "+this.errorFilePath,
						e);
				return new BooleanResult(false,
						 "Action failed. Cannot initialize the error stream for the error output file"
								 +e.getMessage(), e);
				
			}
		}

		try {
			// Counters are reset here so that values from an earlier run of the same instance do
			// not leak into this one.
			this.resultIsEmpty = true;
			this.numberOfActualAffectedLines = 0;
			this.con = this.createConnection();
			if (this.con == null) {
				String msg = "Error while getting JDBC connection.";
				_log.error("Error while getting JDBC connection.");
				this.closeAllHandles();
				return new BooleanResult(false, "Action failed."+"Error while getting JDBC connection.");
			}
			// The mode is changed only when it differs from the driver's current setting.
			this.originalAutoCommit = this.con.getAutoCommit();
			if (this.originalAutoCommit != this.autoCommit) {
				this.con.setAutoCommit(this.autoCommit);	
			}
			_log.debug("The auto commit mode for current connection is "+this.autoCommit);
		} catch (SQLException ex) {
			String msg = MessageUtils.getExceptionOccurredMessage("database connection establishment", ex);
			_log.error(msg, ex);
			this.closeAllHandles();
			return new BooleanResult(false, "Action failed."+msg);
		}

		try {
			if (!this.batchMode) {
				this.SQLQueryToExecute = this.normalizeStatement(SQLQueryToExecute);
				// A scrollable cursor is requested so that result processing can jump to the last
				// row to count rows and still read the data afterwards.
				this.ps = con.prepareStatement(SQLQueryToExecute, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
				_log.debug("Setting prepared statement for SQL Query: " + SQLQueryToExecute);
				if(out!=null){
					out.println();
					out.println("Setting prepared statement for SQL Query: " + SQLQueryToExecute);
					out.flush();
				}
			}
			// In batch mode no prepared statement is created, so this null check applies only to
			// the single-statement path.
			if (this.ps == null && !this.batchMode) {
				String msg = "Error occured while setting prepared statement, failed to set the prepared statement.";
				_log.error("Error occured while setting prepared statement, failed to set the prepared statement. " + SQLQueryToExecute);
				if(err!=null){
					err.println();
					err.println("Error occured while setting prepared statement, failed to set the prepared statement for "+SQLQueryToExecute);
					err.flush();
				}
				this.closeAllHandles();
				return new BooleanResult(false, "Action failed.Error occured while setting prepared statement, failed to set the prepared statement.");
			}
			_log.info("Prepared Statement with : " + SQLQueryToExecute);
		} catch (SQLException ex) {
			String msg = MessageUtils.getExceptionOccurredMessage("query preparation", ex);
			_log.error(msg);
			if(err!=null){
				err.println(msg);
				err.flush();
			}
			this.closeAllHandles();
			return new BooleanResult(false, "Action failed."+msg);
		}
		
		
		try {
			if (!this.isUpdate) {
				// Only the single-statement query path uses executeQuery; both update paths below
				// use update counts instead.
				this.rs = this.ps.executeQuery();
				if(out!=null){
					out.println();
					out.println("Executing sql query command: "+SQLQueryToExecute);
					out.flush();
				}
			} else {
				if (this.batchMode) {
					// A plain Statement is used because each batch piece is different SQL text
					// that is executed directly.
					this.statement = this.con.createStatement();
					_log.debug("Executing sql command in batch mode");
					if(out!=null){
						out.println();
						out.println("Executing sql query command: "+SQLQueryToExecute);
						out.flush();
					}
					// batchModeSeparator is used as a regular expression by split, so characters
					// such as "|" or "." need escaping; it never matches as part of a longer word.
					String[] batches = this.SQLQueryToExecute.split(batchSeparatorPattern(this.batchModeSeparator));
					int batchCmdNum = 0;
					for (String batch : batches) {
						_log.info("Executing batch command: " + batch);
						// Reset per command, so each command's count starts from zero.
						this.lastBatchCommandNumberOfActualAffectedLines = 0;
						try {
							batch = this.normalizeStatement(batch);
							// Blank pieces, such as text after a final separator, are skipped and
							// not counted as commands.
							if (batch != null && !batch.trim().isEmpty()) {
								++batchCmdNum;
								boolean results = this.statement.execute(batch);
								if(out!=null){
									out.println();
									out.println("Executing the " + batchCmdNum + " batch command: " + batch);
									out.flush();
								}
								// The loop walks every result the command produced. It stops only
								// when getMoreResults is false and the update count is -1.
								// Example: a command returning one result set leaves count at 0,
								// so one more pass runs, getUpdateCount returns -1, and the loop
								// ends.
								int count = 0;
								do {                         
									if (results) {                
									    ResultSet rs = this.statement .getResultSet();    
									    // Result sets from batch commands are closed without being
									    // read; only update counts contribute to the totals.
									    rs.close();
									} else {                 
									    count = this.statement .getUpdateCount();     
									    if (count >= 0){
									    	lastBatchCommandNumberOfActualAffectedLines += count;
									    }
									    else{
									    	_log.debug("No more results to process.");
									    }
									}    
								} while((results = this.statement.getMoreResults()) || count != -1);  
							}
						} catch (SQLException e) {
							// batchCmdNum here is the number of the failing command, or of the
							// previous command if normalizing the piece itself threw.
							_log.warn("Error occurred during batch mode [Ignore Errors During Batch Mode = " + ignoreErrorsDuringBatchMode + "] :" + e.getMessage(), e);
							if(err!=null){
								err.println();
								err.println("Error occured when executing the " + batchCmdNum + " batch command: " + batch);
								err.println(e);
								err.flush();
							}
							if (!ignoreErrorsDuringBatchMode) {
								String msg = MessageUtils.getExceptionOccurredMessage("query execution in batch mode on the " 
								+ batchCmdNum + " batch command: " + batch + " when ignoreErrorsDuringBatchMode is false:", e);
								_log.error(msg, e);
								// rollback does nothing when the connection is in auto-commit
								// mode, because earlier commands are already committed then.
								this.rollback(this.con);
								// Counts are cleared only when the transaction was rolled back; in
								// auto-commit mode the earlier commands' rows stay counted because
								// they were committed.
								if (!this.autoCommit) {
									this.lastBatchCommandNumberOfActualAffectedLines = 0;
									this.numberOfActualAffectedLines = 0;
								}
								this.closeAllHandles();
								return new BooleanResult(false, "Action failed."+msg);
							}
						}
						// The count of this command alone is added, also after a command that
						// failed and was ignored.
						this.numberOfActualAffectedLines += this.lastBatchCommandNumberOfActualAffectedLines;
					}
				} else {
					try {
						// For the single-statement update, the total is exactly the count reported
						// by executeUpdate.
						this.numberOfActualAffectedLines = this.ps.executeUpdate();
						_log.debug("Executing sql update command: "+SQLQueryToExecute);
						if(out!=null){
							out.println();
							out.println("Executing sql update command: "+SQLQueryToExecute);
							out.flush();
						}
					} catch (SQLException e) {
						String msg = MessageUtils.getExceptionOccurredMessage( "query execution on command "+SQLQueryToExecute, e); 
						_log.error(msg);
						if(err!=null){
							err.println();
							err.println(msg);
							err.flush();
						}
						this.rollback(this.con);
						this.closeAllHandles();
						return new BooleanResult(false, "Action failed."+msg);
					}
				}
			}
			// The commit covers the whole batch at once, including commands that ran before an
			// error that was ignored.
			if (!this.autoCommit) {
				this.con.commit();
			}
		} catch (SQLException ex) {
			String msg = MessageUtils.getExceptionOccurredMessage("query execution", ex);
			_log.error(msg, ex);
			if(err!=null){
				err.println();
				err.println(msg);
				err.flush();
			}
			this.closeAllHandles();
			return new BooleanResult(false, "Action failed."+msg);
		}

		try {
			if (!this.isUpdate) {
				// On an empty result last() finds no row and getRow returns 0, so resultIsEmpty
				// becomes true.
				this.rs.last();
				int rows = this.rs.getRow();
				this.resultIsEmpty = rows <= 0;
				_log.info("Got Select of length:"+String.valueOf(rows));
				String resultTable = MessageUtils.getSQLQueryResult(this.rs, SQLQueryToExecute, MAX_ROWS_IN_RESULT);
				super.processResultSet(this.rs);
				if (this.resultsToCsvFullPath != null && !this.resultsToCsvFullPath.isEmpty()) {
					FileUtils.writeStringToFile(this.resultsToCsvFullPath, MessageUtils.getSQLQueryResultAsCSV(this.rs, SQLQueryToExecute),this.csvFileEncoding);
				}
				this.closeAllHandles();
				return super.createResult(resultTable);
			} else {
				_log.info("Affected lines Actual:"+this.numberOfActualAffectedLines+" Expected:"+this.expectedNumberOfAffectedLines);
				// A null expected value disables the check. Example: actual 3, expected 2 fails,
				// although the changes were already committed above when auto-commit is off.
				if (this.expectedNumberOfAffectedLines != null && this.numberOfActualAffectedLines != this.expectedNumberOfAffectedLines) {
					String msg = "Affected lines value is different from expected. Actual:"+String.valueOf(this.numberOfActualAffectedLines)+" Expected:"+String.valueOf(this.expectedNumberOfAffectedLines);
					_log.error(msg);
					this.closeAllHandles();
					return new BooleanResult(false, "Action failed."+msg);
				} else {
					this.closeAllHandles();
					return new BooleanResult(true, "Action succeed."+"SQL Insert/Update/Delete executed successfully");
				}
			}
		} catch (SQLException ex) {
			String msg = MessageUtils.getExceptionOccurredMessage("query result processing", ex);
			_log.error(msg, ex);
			if(err!=null){
				err.println();
				err.println("query result processing  ");
				err.println(ex);
				err.flush();
			}
			this.closeAllHandles();
			return new BooleanResult(false, "Action failed."+msg);
		}catch(IOException ex){
			String msg = "Failed to save results to external file";
			_log.error("Failed to save results to external file", ex);
			if(err!=null){
				err.println();
				err.println("Failed to save results to external file  ");
				err.println(ex);
				err.flush();
			}
			this.closeAllHandles();
			return new BooleanResult(false, "Action failed."+msg);
		}
	}

	/**
	 * Only rolls back when auto-commit is off, because JDBC rejects rollback on an auto-commit
	 * connection.
	 */
	private void rollback(Connection con) throws SQLException  {
		if (!con.getAutoCommit()) {
			con.rollback();
		}
	}
	
	/**
	 * Closes the result set, the two statements, the connection and then the writers. Each SQL
	 * close error is swallowed, so one failing handle does not stop the rest from being closed.
	 */
	private void closeAllHandles() {
		if (this.rs != null) {
			try { this.rs.close(); } catch (SQLException e) { }//do not do anything 
		}
		if (this.ps != null) {
			try { this.ps.close(); } catch (SQLException e) { }//do not do anything 
		}
		if (this.statement != null) {
			try { this.statement.close(); } catch (SQLException e) { }//do not do anything 
		}
		if (this.con != null) {
			try { this.con.close(); } catch (SQLException e) { }//do not do anything 
		}
		if(this.out!=null){
			this.out.close();
		}
		if(this.err!=null){
			this.err.close();
		}
	}
	
}
