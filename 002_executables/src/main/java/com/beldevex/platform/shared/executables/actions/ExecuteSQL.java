/*
 * Runs one SQL text through JDBC as a configurable action, while subclasses supply the connection
 * through createConnection. execute validates the inputs, connects, and then takes one of three
 * paths: a prepared query, a single prepared update, or, in batch mode, each separator-delimited
 * fragment through a plain Statement. Query rows are copied into the resultSet output, rendered as
 * a message table and optionally written as CSV. Update counts can be checked against an expected
 * value. The connection, statements and result set are shared fields, and closeAllHandles closes
 * them before every return that follows the connection attempt.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.datamodel.results.ExtendedBooleanResult;
import com.beldevex.platform.shared.executables.MessageUtils;
import com.beldevex.platform.shared.utils.FileUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Execute any type of SQL statement
 * 
 */
public abstract class ExecuteSQL extends Action {

	
	private static final long serialVersionUID = -8488359197741206541L;

	/**
	 * ExecuteSQL itself reads only userName and userPassword, in createConnectionProperties; the
	 * server and database names are for subclasses building the connection.
	 */
	@ParameterDescriptor(description = "The database server name", nullable = false, out = false, order = 1)
	protected String serverName;
	
	@ParameterDescriptor(description = "The database name to connect to", nullable = false, out = false, order = 2)
	protected String databaseName;
	
	@ParameterDescriptor(description = "The database user name", nullable = false, out = false, order = 3)
	protected String userName;
	
	@ParameterDescriptor(description = "The database user password", nullable = false, out = false, order = 4)
	protected Password userPassword;
	
	// input variables
	@ParameterDescriptor(description = "The SQL Query to execute.", nullable = false, out = false, order = 5)
	protected String SQLQueryToExecute;

	/**
	 * When false, execute rejects text starting with create, update, insert or delete and runs the
	 * rest with executeQuery. When true, execute uses executeUpdate or batch mode and reads no
	 * rows.
	 */
	@ParameterDescriptor(description = "Set this input to True in case of CREATE TABLE, UPDATE, INSERT or DELETE queries, otherwise set to False.", out = false, in = true, defaultValueAsString = "False", order = 6)
	protected boolean isUpdate = false;

	/**
	 * Passed only to MessageUtils.getSQLQueryResult; neither processResultSet nor the CSV export
	 * reads it.
	 */
	protected static final int MAX_ROWS_IN_RESULT = 1000;

	/**
	 * Written only for non-update runs, and only when non-null and non-empty; an IOException from
	 * the write ends execute with a failed result.
	 */
	@ParameterDescriptor(description = "The full path of the file to save results into, the file will be in a CSV format. This is relevant only if the operation is select query.", nullable = true, out = false, order = 8)
	protected String resultsToCsvFullPath;

	/**
	 * Null or empty skips the Charset check in execute; a name that Charset.isSupported rejects
	 * fails the run before any connection is opened.
	 */
	@ParameterDescriptor(description = "Encoding to use for CSV file. For example ISO-8859-1, US-ASCII, UTF-8, UTF-16. " +
			"You can find more at http://www.iana.org/assignments/character-sets ", nullable = true, out = false, order = 9)
	protected String csvFileEncoding = null;

	/**
	 * Null disables the check. Otherwise it is unboxed and compared with
	 * numberOfActualAffectedLines, which in batch mode is the sum over all fragments: fragments
	 * affecting 2 and 3 rows need an expected value of 5.
	 */
	@ParameterDescriptor(description = "Use this input to verify the success of the query, by comparing expected number of affected lines, " +
			"to the actual affected lines. If the affected number of lines is different than expected " +
			"the step will fail. Leave blank if not needed.", out = false, order = 10)
	protected Integer expectedNumberOfAffectedLines;

	// output variables
	@ParameterDescriptor(description = "The number of lines that were affected by the SQL Query.", out = true, in = false)
	protected int numberOfActualAffectedLines;

	/**
	 * Reset to 0 before each batch fragment and added to for every update count that fragment
	 * returns, so after the loop it holds the last fragment's total.
	 */
	@ParameterDescriptor(description = "The number of lines that were affected by the last SQL Query command in batch mode " +
			"(if not in batch mode, then this is the same as Number Of Actual Affected Lines).", out = true, in = false)
	protected int lastBatchCommandNumberOfActualAffectedLines;

	/**
	 * Reset to true at the start of each run; only a query returning at least one row sets it
	 * false.
	 */
	@ParameterDescriptor(description = "Indicates whether result set was empty.", out = true, in = false)
	protected boolean resultIsEmpty = true;
	
	/**
	 * Filled by processResultSet and indexed [row][column]; an update run leaves the array from an
	 * earlier query in place.
	 */
	@ParameterDescriptor(description = "The results in a 2 dimensions array (Object[][]), the first dimension is the columns and the second it the rows.", out = true, in = false)
	private Object[][] resultSet = new Object[0][0];

	// advanced input variables
	@ParameterDescriptor(description = "Advanced Option. Indicates whether to handle the SQL query suplied in batch mode, " + 
			"NOTE: batch mode is available in UPDATE mode only.", nullable = true, in = true, out = false, defaultValueAsString = "false", order = 11)
	protected boolean batchMode = false;

	/**
	 * When true, a failing fragment is logged as a warning and the loop moves on, still adding
	 * whatever that fragment counted before the error.
	 */
	@ParameterDescriptor(description = "Advanced Option. Indicates whether to ignore errors during execution of commands in batch mode.", nullable = true, in = true, out = false, defaultValueAsString = "false", order = 12)
	protected boolean ignoreErrorsDuringBatchMode = false;

	/**
	 * batchSeparatorPattern turns this into a regular expression without quoting it, so characters
	 * with regex meaning keep that meaning.
	 */
	@ParameterDescriptor(description = "Advanced Option. If batch mode is selected then the supplied SQL Query will be split by this " +
			"separator and resulting strings will be run in batch mode.", nullable = true, in = true, out = false, defaultValueAsString = "GO", order = 13)
	protected String batchModeSeparator = "GO";
	
	/**
	 * Read only by subclasses when they build the connection.
	 */
	@ParameterDescriptor(description = "Advanced Option. The database driver class name", out = false, order = 14)
	protected String driverClassName;
	
	@ParameterDescriptor(description = "Advanced Option. The database driver connection string. should be specified if driver class name was specified", out = false, order = 15)
	protected String connectionString;
	
	/**
	 * Parsed by processProperties; entries without '=' are dropped.
	 */
	@ParameterDescriptor(description = "Advanced Option. Additional properties to pass to database driver. " + 
				"Should be specified as array of key=value pairs. '=' is compulsory", out = false, order = 16)
	protected String[] properties;
	
	// class variables
	
	protected transient Connection con;
	/**
	 * ps serves queries and single updates, statement serves batch fragments; both, with rs and
	 * con, are closed by closeAllHandles.
	 */
	protected transient PreparedStatement ps;
	
	protected transient Statement statement;
	protected transient ResultSet rs;

	/**
	 * Hook applied to the whole text outside batch mode and to each fragment in batch mode; the
	 * base version returns its argument unchanged.
	 */
	protected String normalizeStatement(String st) {
		return st;
	}
		
	/**
	 * Works in phases: validation, connection, preparation, execution and result handling. A
	 * SQLException in any phase, or an IOException from the CSV write, becomes a false
	 * BooleanResult carrying the message.
	 */
	public Result execute() {
		if (!isUpdate) {
			// Trimming and lower-casing make text such as '  INSERT ...' match as well. Only these
			// four leading keywords are checked, so 'drop table t' goes on to executeQuery.
			String sqlQuery = getSQLQueryToExecute().toLowerCase().trim();
			if(sqlQuery.startsWith("create") || sqlQuery.startsWith("update") || sqlQuery.startsWith("insert") || sqlQuery.startsWith("delete")) {
				return new BooleanResult( false, "Exiting: is Update field must be set to true for create, update, insert, or delete queries");
			}
		}
	    // Runs after the keyword test, so a batch with isUpdate false fails here only if its text
	    // does not already start with one of those keywords.
	    if(batchMode && !isUpdate) {
	    	return new BooleanResult( false, "Batch mode is available only in UPDATE mode");
	    }
		
		
		if (csvFileEncoding != null && !csvFileEncoding.isEmpty() && !Charset.isSupported(csvFileEncoding)) {
			String msg = "File encoding '" + csvFileEncoding + "' not supported.";
			_log.error(msg);
			return new BooleanResult( false, msg);
		}
		
		
		
		try {
			// The counter must start at 0 because batch mode adds to it with +=.
			resultIsEmpty = true;
			
			numberOfActualAffectedLines = 0;
			
			// A subclass may return null instead of throwing; both outcomes end the run after
			// closing handles.
			con = createConnection();
			if (con == null) {
				String msg = "Error while getting JDBC connection.";
				_log.error("Error while getting JDBC connection.");
				closeAllHandles();
				return new BooleanResult( false, "Error while getting JDBC connection.");
			}
		}catch ( SQLException ex) {
			String msg = MessageUtils.getExceptionOccurredMessage("database connection establishment", ex);
			_log.error(msg, ex);
			closeAllHandles();
			return new BooleanResult( false, msg);
		}
		
		try {
			// Batch mode prepares nothing here; its fragments are normalized and run one by one
			// during execution.
			if(!batchMode) {
				SQLQueryToExecute = normalizeStatement(SQLQueryToExecute);
				// A scrollable result set is needed because result handling calls rs.last() to
				// count rows and then processResultSet calls rs.beforeFirst() to read them.
				ps = con.prepareStatement(SQLQueryToExecute, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);	
			}
			// Batch mode is excluded because it does not assign ps.
			if(ps == null && !batchMode) {
				String msg = "Error while setting prepared statement.";
				_log.error("Error while setting prepared statement.");
				closeAllHandles();
				return new BooleanResult( false, "Error while setting prepared statement.");	
			}
			_log.info("Prepared Statement with : " + SQLQueryToExecute);
		}catch(SQLException ex) {
			String msg = MessageUtils.getExceptionOccurredMessage("query preparation", ex);
			_log.error(msg, ex);
			closeAllHandles();
			return new BooleanResult( false, msg);
		}
		
		
		try {
			
			if (!isUpdate) {
				// Batch mode with isUpdate false was rejected earlier, so this branch always
				// follows a prepareStatement call.
				rs = ps.executeQuery();
			} else {
				if(batchMode) {
					// A plain Statement is used because every fragment is different text and may
					// produce several results.
					statement = con.createStatement();
					int count; 
					boolean results;
					
					// String.split treats the separator as a regular expression and matches it
					// case-sensitively, not only on its own line, but never as part of a longer
					// word. With "GO", "a GO b" becomes "a " and " b", while "CATEGORY" stays whole.
					for (String batch : SQLQueryToExecute.split(batchSeparatorPattern(batchModeSeparator))) {
						_log.info("Executing : " + batch);
						lastBatchCommandNumberOfActualAffectedLines = 0;
						
						try {
							batch = normalizeStatement(batch);
							// A fragment may be blank, for example after a trailing separator.
							// Such fragments are skipped rather than sent to the driver.
							if(batch != null && !batch.trim().isEmpty()) {
								// Returns true when the first result is a result set, and false
								// when it is an update count or there is no result.
								results = statement.execute(batch);
								count = 0;
								// Walks every result of the fragment. Result sets are closed
								// unread, and non-negative update counts are summed.
								// getUpdateCount returns -1 once no results remain, which ends the
								// loop together with getMoreResults returning false. For example,
								// counts of 2 and then 3 leave the last-command total at 5.
								do {
									if( results ) {
										ResultSet rs = statement.getResultSet();
										// result set received from update query will be empty and will be closed immediately.
										rs.close();
									} else {
										count = statement.getUpdateCount();
										if( count >= 0 ) {
											lastBatchCommandNumberOfActualAffectedLines += count;
										}
										else {
											System.out.println("No more results to process.");
										} // else
									} // else
									
									results = statement.getMoreResults();
								} while(results || count != -1);
							}
						} catch (SQLException e) {
							_log.warn("Error occurred during batch mode [Ignore Errors During Batch Mode = " + ignoreErrorsDuringBatchMode + "] :" + e.getMessage(), e);

							// Rethrowing reaches the outer catch, which fails the whole run;
							// counts from earlier fragments remain in numberOfActualAffectedLines.
							if (!ignoreErrorsDuringBatchMode) { throw e; }
						}
						// Sits outside the inner try, so an ignored failing fragment still
						// contributes what it counted before the error.
						numberOfActualAffectedLines += lastBatchCommandNumberOfActualAffectedLines;
					}
					
				} else {
					// The driver's count replaces the reset value.
					numberOfActualAffectedLines = ps.executeUpdate();
				}
			}
		}catch(SQLException ex) {
			String msg = MessageUtils.getExceptionOccurredMessage("query execution", ex);
			_log.error(msg, ex);
			closeAllHandles();
			return new BooleanResult( false, msg);
		}
		
		try {
			if (!isUpdate) {
				// Moving to the last row makes getRow return the row count, for example 3 for
				// three rows; with no rows there is no current row and getRow gives 0.
				rs.last();
				int rows = rs.getRow();
				resultIsEmpty = rows <= 0 ? true : false;
				_log.info("Got Select of length:" + String.valueOf(rows));
				// set message 
				String resultTable = MessageUtils.getSQLQueryResult(rs, SQLQueryToExecute, MAX_ROWS_IN_RESULT);
				processResultSet(rs);
				if (resultsToCsvFullPath != null && !resultsToCsvFullPath.isEmpty()) {
					// The same open result set is read again for the CSV text, which is why the
					// handles are closed only after this write.
					FileUtils.writeStringToFile(resultsToCsvFullPath, MessageUtils.getSQLQueryResultAsCSV(rs, SQLQueryToExecute), csvFileEncoding);
				}
				closeAllHandles();
				return createResult(resultTable);				
			}	else {
				_log.info("Affected lines Actual:"+numberOfActualAffectedLines+" Expected:"+expectedNumberOfAffectedLines);
				// A null expected value skips the comparison; for example, expected 5 with actual
				// 4 fails the run.
				if (expectedNumberOfAffectedLines != null)
					if (numberOfActualAffectedLines != expectedNumberOfAffectedLines) {
						String msg = "Affected lines value is different from expected. Actual:"+String.valueOf(numberOfActualAffectedLines)+" Expected:"+String.valueOf(expectedNumberOfAffectedLines);
						_log.error(msg);
						closeAllHandles();
						return new BooleanResult( false, msg);
					}
				closeAllHandles();
				return new BooleanResult( true, "Finished successfully: SQL Insert/Update/Delete executed");
			}	
		}catch (SQLException ex) {
			String msg = MessageUtils.getExceptionOccurredMessage("query result processing", ex);
			_log.error(msg, ex);
			closeAllHandles();
			return new BooleanResult( false, msg);
		} catch (IOException ex) {
			String msg = "Failed to save results to " + resultsToCsvFullPath;
			_log.error(msg, ex);
			closeAllHandles();
			return new BooleanResult( false, msg);
		}		
	}
	

	/**
	 * Copies every row into resultSet in two passes. First each column's values are gathered into
	 * its own list, then the lists are transposed into an array sized by the row count. With two
	 * rows of columns (a, b), the lists are [a1,a2] and [b1,b2], and resultSet becomes
	 * {{a1,b1},{a2,b2}}. A null rs yields an empty 0x0 array.
	 */
	protected void processResultSet(ResultSet rs) throws SQLException {
	      List[] columns = null;
	      int row=0;
	        if (rs != null) {
	            // execute left the cursor on the last row, so it is rewound before reading.
	            rs.beforeFirst();
	            ResultSetMetaData resultSetMetaData = rs.getMetaData();
	            columns = new LinkedList[resultSetMetaData.getColumnCount()];

	            //Init lists for each column
	            for(int i=0; i< columns.length; i++){
	            	columns[i] = new LinkedList();
	            }
	            
	            while (rs.next()) {
	                for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
	                  columns[i-1].add(rs.getObject(i));
	                }
	                row++;
	            } 
	        }
	        //Set result array
	        if(columns==null){
	            resultSet=new Object[0][0];		
	        } else {
	        // Columns but no rows give an array of length 0.
	        resultSet=new Object[row][columns.length];
	        for(int i=0; i<columns.length; i++){
	            int r=0;
	            for(Object o: columns[i]){
	                resultSet[r][i]=o;
	                r++;
	            }
	        }
	        }
	}

	/**
	 * Builds the regex used by split. The separator is wrapped in a non-capturing group, and a
	 * lookbehind or lookahead excluding word characters is added only where its first or last
	 * character is a word character. 'GO' becomes (?<!\w)(?:GO)(?!\w), while ';' stays (?:;), so a
	 * semicolon splits even between letters. An empty separator yields (?:), which matches between
	 * every character.
	 */
	protected static String batchSeparatorPattern(String sep) {
		String p = "(?:" + sep + ")";
		if (!sep.isEmpty() && sep.substring(0, 1).matches("\\w")) {
			p = "(?<!\\w)" + p;
		}
		if (!sep.isEmpty() && sep.substring(sep.length() - 1).matches("\\w")) {
			p = p + "(?!\\w)";
		}
		return p;
	}

	/**
	 * The line count reported is resultSet.length, the number of rows processResultSet copied;
	 * resultTable becomes the extended part of the result.
	 */
	protected Result createResult(String resultTable) {
		final StringBuilder sb = new StringBuilder();
		sb.append("Finished successfully: ");
		if (isUpdate) {
			sb.append("SQL Insert/Update/Delete executed.");
		} else {
			sb.append("SQL Select executed. ");
			if (resultIsEmpty) {
				sb.append("The result was empty.");
			} else {
				sb.append("The result contained ");
				sb.append(resultSet.length);
				sb.append(" lines.");
			}
		}
		
		_log.debug(sb.toString());
		
		return new ExtendedBooleanResult( true, sb.toString(), resultTable);
	}
	
	/**
	 * create connection object to the specified DB server
	 * 
	 * @return Connection connection object to DB server
	 * @throws SQLException  exception is thrown in case of SQL problems
	 */
	protected abstract Connection createConnection() throws SQLException;
	

	/**
	 * Subclasses call this after connecting; a driver whose deregistration throws is logged, and
	 * the loop continues with the next driver.
	 */
	protected void cleanClassLoaderReferences(){
		// Deregister JDBC drivers loaded by this action's class loader so the loader can be released.
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			Driver driver =  drivers.nextElement();
			try {
				if (driver.getClass().getClassLoader() == this.getClass().getClassLoader()) {
					DriverManager.deregisterDriver(driver);
				}
			} catch (SQLException e) {
				_log.error("SQLException thrown while cleaning ClassLoader references: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Closes rs, ps, statement and con in that order, each only if non-null, and swallows close
	 * errors so one failure does not stop the rest; the fields keep their references afterwards.
	 */
	private void closeAllHandles() {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException ex) {	}
		}
		
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException ex) {	}
		}

		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException ex) {	}
		}

		if( con != null ) {
			try {
				con.close();
			} catch (SQLException ex) { }
		}
	}

	/**
	 * Process properties array and returns map
	 * 
	 * @return	Map<String, String> map containing processed properties
	 */
	protected Map<String, String> processProperties() {
		// Splits each entry at its first '='. So 'a=b=c' maps a to 'b=c', 'a=' maps a to an empty
		// string and '=x' gives an empty key. A later duplicate key overwrites an earlier one, and
		// null, empty or '='-less entries are skipped.
		HashMap<String, String> result = new HashMap<String, String>();
		if (properties != null && properties.length > 0) {
			for (String s : properties) {
				if (s != null && s.length() > 0 && s.indexOf('=') > -1) {
					int indx = s.indexOf('=');
					String key = s.substring(0, indx);
					String val = "";
					if (s.length() - 1 > indx)
						val = s.substring(indx + 1);
					result.put(key, val);
				}	
			}
		}	
		
		return result;
	}	
	
	/**
	 * Create connection properties
	 * 
	 * @return	Properties connection properties
	 */
	public Properties createConnectionProperties() {
		// Only user and password are set here; the map from processProperties is not added.
		Properties p = new Properties();
		p.setProperty("user", userName);
		p.setProperty("password", userPassword == null ? null : userPassword.getPassword());
		
		return p;
	}
	
	/**
	 * @return the sQLQueryToExecute
	 */
	public String getSQLQueryToExecute() {
		return SQLQueryToExecute;
	}

	/**
	 * @param sQLQueryToExecute the sQLQueryToExecute to set
	 */
	public void setSQLQueryToExecute(String sQLQueryToExecute) {
		SQLQueryToExecute = sQLQueryToExecute;
	}
	
	/**
	 * @return the expectedNumberOfAffectedLines
	 */
	public Integer getExpectedNumberOfAffectedLines() {
		return expectedNumberOfAffectedLines;
	}

	/**
	 * @param expectedNumberOfAffectedLines the expectedNumberOfAffectedLines to set
	 */
	public void setExpectedNumberOfAffectedLines(int expectedNumberOfAffectedLines) {
		// The int is autoboxed, so this setter cannot restore the null that disables the check.
		this.expectedNumberOfAffectedLines = expectedNumberOfAffectedLines;
	}

	/**
	 * @return the isUpdate
	 */
	public boolean getIsUpdate() {
		return isUpdate;
	}

	/**
	 * @param isUpdate the isUpdate to set
	 */
	public void setIsUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	/**
	 * @return the ps
	 */
	public PreparedStatement getPs() {
		return ps;
	}

	/**
	 * @param ps the ps to set
	 */
	public void setPs(PreparedStatement ps) {
		// execute reassigns ps before use outside batch mode; in batch mode ps is only closed.
		this.ps = ps;
	}
	
	public boolean isBatchMode() {
		return batchMode;
	}

	public void setBatchMode(boolean batchMode) {
		this.batchMode = batchMode;
	}

	public String getBatchModeSeparator() {
		return batchModeSeparator;
	}

	public void setBatchModeSeparator(String batchModeSeparator) {
		this.batchModeSeparator = batchModeSeparator;
	}

	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}

	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * @return the databaseName
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * @param databaseName the databaseName to set
	 */
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the userPassword
	 */
	public Password getUserPassword() {
		return userPassword;
	}

	/**
	 * @param userPassword the userPassword to set
	 */
	public void setUserPassword(Password userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * @return the resultSet
	 */
	public Object[][] getResultSet() {
		// Returns the field itself, so callers share the array the last query filled.
		return resultSet;
	}	
}
