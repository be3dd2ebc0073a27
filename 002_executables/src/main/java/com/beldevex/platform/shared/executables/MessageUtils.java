/*
 * Builds the HTML message fragments that report the outcome of a step: exceptions, a missing or
 * oversized file, an unsupported OS, a process that failed to start, registry key and path
 * lookups, and SQL query results. SQL results can be rendered as an HTML table or as CSV text.
 * Every method is static and keeps no shared state. Each one fills its own StringBuilder with
 * underline, bold, break, ordered-list, list-item and table tags and returns the string. The
 * private nullSafe helper is used only by the CSV builder.
 */
package com.beldevex.platform.shared.executables;

import com.beldevex.platform.shared.utils.OSUtils;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class MessageUtils
{

	/**
	 * Puts the exception's message in bold under a fixed heading. If the message is null,
	 * StringBuilder.append writes the text "null".
	 */
	public static String getExceptionOccuredMessage(String actionName, Exception ex)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<u> An error occurred.</u><br/>");      
		stringBuilder.append("<b>");
		stringBuilder.append(ex.getMessage());
		stringBuilder.append("</b>");
		
		return stringBuilder.toString();
	}
	
	/**
	 * The heading names the operation passed as additional. The body lists the messages of the
	 * SQLException and of every cause beneath it.
	 */
	public static String getExceptionOccurredMessage(String additional, SQLException ex){
		StringBuilder stringBuilder = new StringBuilder();
 
		stringBuilder.append("<u> An error occurred during ").append(additional).append("</u><br/>");
		stringBuilder.append("<b>");
		stringBuilder.append(ex.getMessage());
		Throwable cause = ex.getCause();
		// Walks the cause chain so that nested driver errors are visible. For example, "Login
		// failed" caused by "Connection reset" renders as Login failed<br>Connection reset.
		while(cause != null){
			stringBuilder.append("<br>").append(cause.getMessage());
			cause = cause.getCause();
		}
		stringBuilder.append("</b><br/>");
		// Appends the vendor-specific code from SQLException.getErrorCode after the bold block.
		stringBuilder.append("error code: ").append(ex.getErrorCode());
		return stringBuilder.toString();
	}
	
	
	public static String getRegularExpressionFileSizeMessage(String actionName, File file)
	{
		StringBuilder stringBuilder = new StringBuilder();
		// The 10MB figure is fixed text, and this method does no size comparison itself. A null
		// file shows as empty brackets here.
		stringBuilder.append( "Regular Expression: <u>The file specified [" + (file != null ? file.toString() : "") + "] has exceeded the 10MB limit.</u><br/>");      
		stringBuilder.append("The actual size is: ");
		// Two integer divisions truncate toward zero, so 10,900,000 bytes gives 10644 KB and then
		// 10 MB.
		stringBuilder.append(file.length()/1024/1024);
		stringBuilder.append(" MB.");
		
		return stringBuilder.toString();
	}
 	
	
	/**
	 * Names the path in brackets, or empty brackets for a null file, and follows it with a fixed
	 * ordered list of four possible causes.
	 */
	public static String getFileNotFoundMessage(String actionName, File file)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append( "<u>The file path specified [" + (file != null ? file.toString() : "") + "] does not exist.</u>");      
		stringBuilder.append("<br/><ol><b>Possible causes:</b>");
		stringBuilder.append("<li>Preceding steps didn't finish properly.</li>");
		stringBuilder.append("<li>There isn't enough disk space, and the file was not created.</li>");
		stringBuilder.append("<li>The file wasn't supplied with the executed package.</li>");
		stringBuilder.append("<li>The file path wasn't typed correctly.</li>");
		stringBuilder.append("</ol>");
		
		return stringBuilder.toString();
	}

	public static String getIncompatibleOSMessage(String actionName, String allowedOSes)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<u>The current executing OS Type is [");
		// The OS type of the running machine comes from OSUtils and is printed in brackets ahead
		// of the allowed list.
		stringBuilder.append(OSUtils.getLocalOSTypeString());
		stringBuilder.append("]. <br/>This step supports only the following OS(s): ");
		stringBuilder.append(allowedOSes);

		return  stringBuilder.toString();
	}
	
	/**
	 * Reports the executable path together with the IOException message that was raised when
	 * starting it.
	 */
	public static String getFailedToStartProcessMessage(String actionName, String executablePath, IOException e)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<u>Failed to execute the request executable [");
		stringBuilder.append(executablePath);
		stringBuilder.append("]. <br/>Error details: <br/>");
		stringBuilder.append(e.getMessage());			

		return stringBuilder.toString();
	}
	
	/**
	 * Shows the key name, root hive and parent path, then the same four-item list of possible
	 * causes used by the other registry messages.
	 */
	public static String getMissingRegistryKeyMessage(String actionName, String rootHive, String parentFolderPath, String keyName)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<u>The registry key [");
		stringBuilder.append(keyName);
		stringBuilder.append("] could not be found at the specified location.</u>");
		stringBuilder.append("<br/>Root hive: ");
		stringBuilder.append(rootHive);
		stringBuilder.append("<br/>Path: ");
		stringBuilder.append(parentFolderPath);
		stringBuilder.append("<br/>");
		stringBuilder.append("<ol><b>Possible causes:</b>");
		stringBuilder.append("<li>Preceding steps didn't finish properly, thus not creating the needed key.</li>");
		stringBuilder.append("<li>The root hive wasn't typed correctly.</li>");
		stringBuilder.append("<li>The key path wasn't typed correctly.</li>");
		stringBuilder.append("<li>The key name wasn't typed correctly.</li>");
		stringBuilder.append("</ol>");
		
		return stringBuilder.toString();
	}
	
	
	public static String getMissingRegistryPathMessage(String actionName, String rootHive, String parentFolderPath, boolean expected)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<u>The registry path ");
		stringBuilder.append("could not be found at the specified location.</u>");
		stringBuilder.append("<br/>Root hive: ");
		stringBuilder.append(rootHive);
		stringBuilder.append("<br/>Path: ");
		stringBuilder.append(parentFolderPath);
		
		// The possible-causes list is added only when expected is true. When it is false, the
		// message just reports the absent path.
		if(expected){
			stringBuilder.append("<br/>");
			stringBuilder.append("<ol><b>Possible causes:</b>");
			stringBuilder.append("<li>Preceding steps didn't finish properly, thus not creating the needed key.</li>");
			stringBuilder.append("<li>The root hive wasn't typed correctly.</li>");
			stringBuilder.append("<li>The key path wasn't typed correctly.</li>");
			stringBuilder.append("<li>The key name wasn't typed correctly.</li>");
			stringBuilder.append("</ol>");
		}
				
		return stringBuilder.toString();
	}
	
	public static String getWrongRegistryKeyTypeMessage(String actionName, String rootHive, String parentFolderPath, String keyName)
	{
		StringBuilder stringBuilder = new StringBuilder();
		// This is the only builder in this class that prefixes its text with actionName.
		stringBuilder.append(actionName);		
		stringBuilder.append(": <u>The registry key ");
		stringBuilder.append("could not be found at the specified location.</u><br/>");
		stringBuilder.append("Root hive: ");
		stringBuilder.append(rootHive);
		stringBuilder.append("<br/>Path: ");
		stringBuilder.append(parentFolderPath);
		stringBuilder.append("<br/>Key: ");
		stringBuilder.append(keyName);
		stringBuilder.append("<br/>");
		stringBuilder.append("<ol><b>Possible causes:</b>");
		stringBuilder.append("<li>Preceding steps didn't finish properly, thus not creating the needed key.</li>");
		stringBuilder.append("<li>The root hive wasn't typed correctly.</li>");
		stringBuilder.append("<li>The key path wasn't typed correctly.</li>");
		stringBuilder.append("<li>The key name wasn't typed correctly.</li>");
		stringBuilder.append("</ol>");
		
		return stringBuilder.toString();
	}
	
	
	/**
	 * Reports a found registry value by listing hive, path, key and value, one per line.
	 */
	public static String getKeyValueWasFoundMessage(String actionName, String rootHive, String parentFolderPath, String keyName, String value){
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<u>The registry key's value was found. </u>");
		stringBuilder.append("<br/>Root hive: ");
		stringBuilder.append(rootHive);
		stringBuilder.append("<br/>Path: ");
		stringBuilder.append(parentFolderPath);
		stringBuilder.append("<br/>Key: ");
		stringBuilder.append(keyName);
		stringBuilder.append("<br/>Value: ");
		stringBuilder.append(value);

		return stringBuilder.toString();
		
		
	}
	
	public static String getKeyValueWasFoundAndMatchesMessage(String actionName, String rootHive, String parentFolderPath, String keyName, String expected,
			String value, boolean matches)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<u>The registry key's value ");
		// The matches flag picks the sentence. Both the actual and the expected value are listed
		// below it, so a mismatch can be read off directly.
		stringBuilder.append(matches ? " matches the expected value." : "doesn't match the expected value.");
		stringBuilder.append("</u><br/>Root hive: ");
		stringBuilder.append(rootHive);
		stringBuilder.append("<br/>Path: ");
		stringBuilder.append(parentFolderPath);
		stringBuilder.append("<br/>Key: ");
		stringBuilder.append(keyName);
		stringBuilder.append("<br/>Value: ");
		stringBuilder.append(value);
		stringBuilder.append("<br/>Expected Value: ");
		stringBuilder.append(expected);

		return stringBuilder.toString();
	}
	
	public static String getSQLQueryResult(ResultSet rs, String query) throws SQLException {
		// Passing -1 means no row cap, because the loop stops early only when maxRows is positive.
		return getSQLQueryResult(rs, query, -1);
	}
	
	
	public static String getSQLQueryResult(ResultSet rs, String query, int maxRows) throws SQLException {
		StringBuilder stringBuilder = new StringBuilder();
		if (rs != null) {
			// Rewinds the cursor so that rows already read by the caller are included. Under JDBC
			// this requires a scrollable ResultSet; a forward-only one throws SQLException.
			rs.beforeFirst();
			stringBuilder.append("<u>Results for the SQL Query : ");
			stringBuilder.append(query);
			stringBuilder.append("</u><br/><br/>");
			stringBuilder.append("<table border=1 >");
			
			stringBuilder.append("<tr>");
			ResultSetMetaData resultSetMetaData = rs.getMetaData();
	        
	        // JDBC column indexes are 1-based, so the loop runs from 1 to getColumnCount
	        // inclusive.
	        for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
	        	stringBuilder.append("<th>");
	        	stringBuilder.append(resultSetMetaData.getColumnName(i));
	        	stringBuilder.append("</th>");
	        }
	        stringBuilder.append("</tr>");
		        
	        // rowCount is the number of the row just written. With maxRows 2, the first row leaves
	        // it at 2, and after the second row the check 2 >= 2 breaks the loop, so at most two
	        // rows appear.
	        int rowCount = 1;
			while (rs.next()) {
				stringBuilder.append("<tr>");
				for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
					stringBuilder.append("<td>");
					// A SQL NULL arrives as a null object, and append writes it as "null", whereas
					// the CSV builder writes an empty field.
					stringBuilder.append(rs.getObject(i));
					stringBuilder.append("</td>");
				}
				stringBuilder.append("</tr>");
				if(maxRows > 0 && rowCount >= maxRows) {
					break;
				} 
				rowCount++;
			}
			stringBuilder.append("</table><br/>");
			if(maxRows > 0 && rowCount > maxRows) {
				stringBuilder.append("...[And more]");
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Writes a header line of column names and then one line per row. Every line ends in CRLF, and
	 * every data field is double-quoted.
	 */
	public static String getSQLQueryResultAsCSV(ResultSet rs, String query) throws SQLException {
		StringBuilder stringBuilder = new StringBuilder();
		if (rs != null) {
			rs.beforeFirst();
			
			ResultSetMetaData resultSetMetaData = rs.getMetaData();
			int i;
	        for (i = 1; i <= resultSetMetaData.getColumnCount() - 1; i++) {
	        	stringBuilder.append(resultSetMetaData.getColumnName(i));
	        	stringBuilder.append(",");
	        }
	        stringBuilder.append(resultSetMetaData.getColumnName(i));
			stringBuilder.append("\r\n");
			
			while (rs.next()) {
				for (i = 1; i <= resultSetMetaData.getColumnCount() - 1; i++) {
					stringBuilder.append("\"");
					// Embedded quotes are doubled so the field stays one CSV value. For example,
					// He said "hi" becomes "He said ""hi""", and null becomes "".
					stringBuilder.append(nullSafe(rs.getObject(i)).replaceAll("\"", "\"\""));
					stringBuilder.append("\"");
					stringBuilder.append(",");
				}
				stringBuilder.append("\"");
				stringBuilder.append(nullSafe(rs.getObject(i)).replaceAll("\"", "\"\""));
				stringBuilder.append("\"");
				stringBuilder.append("\r\n");
			}
			
		}
		
		return stringBuilder.toString();
	}

	/**
	 * Maps null to an empty string so that CSV fields never contain the word null.
	 */
	private static String nullSafe(Object s)
	{
		return s == null ? "" : s.toString();
	}
}
