/*
 * Executes a SQL script from a Reader one statement at a time on a single JDBC Connection. The
 * public runScript switches the connection to the runner's autoCommit setting and restores the
 * original afterwards. The private runScript gathers lines into a command until a line ends with a
 * configured delimiter, executes it, and hands the Statement to generateExecute. That method
 * commits when needed, dumps any result set, closes the statement and returns null, so the next
 * line starts a fresh command. stopOnError decides whether an SQLException aborts the script or is
 * reported and skipped; the out and err writers may stay null.
 */
package com.beldevex.platform.shared.util.db;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool to run database scripts.
 */
public class SQLScriptRunner {
	private final Connection connection;
	private final boolean stopOnError;
	private final boolean autoCommit;

	/**
	 * Optional echo writers; when null, output goes only to the slf4j logger.
	 */
	private PrintWriter out = null;
	private PrintWriter err = null;

	/**
	 * Checked in array order by lengthOfDelimiterInCommand, so the first delimiter the trimmed
	 * line ends with wins.
	 */
	private final String[] delimiters;
	/**
	 * When true, lines starting with # are treated as comments and skipped.
	 */
	private boolean isHandleSharp = false;
	protected static transient Logger _log = LoggerFactory.getLogger(SQLScriptRunner.class);

	public SQLScriptRunner(Connection connection, boolean autoCommit,
						   boolean stopOnError, String[] delimiters) {
		this.connection = connection;
		this.autoCommit = autoCommit;
		this.stopOnError = stopOnError;
		this.delimiters = delimiters;
	}

	public SQLScriptRunner(Connection connection, boolean autoCommit,
						   boolean stopOnError, PrintWriter out, PrintWriter err, String[] delimiters) {
		this.connection = connection;
		this.autoCommit = autoCommit;
		this.stopOnError = stopOnError;
		this.out = out;
		this.err = err;
		this.delimiters = delimiters;
	}
	
	public SQLScriptRunner(Connection connection, boolean autoCommit,
			   boolean stopOnError, String[] delimiters, boolean isHandleSharp) {
		this.connection = connection;
		this.autoCommit = autoCommit;
		this.stopOnError = stopOnError;
		this.delimiters = delimiters;
		this.isHandleSharp = isHandleSharp;
	}

	/**
	 * Runs an SQL script (read in using the Reader parameter)
	 *
	 * @param reader
	 *            - the source of the script
	 */
	public void runScript(Reader reader) throws IOException, SQLException {
		// Restoring in finally gives the caller back their autocommit mode even when the script
		// throws.
		boolean originalAutoCommit = connection.getAutoCommit();

		try {
			if (originalAutoCommit != this.autoCommit) {
				connection.setAutoCommit(this.autoCommit);
			}
			runScript(connection, reader);
		} finally {
			connection.setAutoCommit(originalAutoCommit);
		}
	}

	/**
	 * Runs an SQL script (read in using the Reader parameter) using the
	 * connection passed in
	 *
	 * @param conn
	 *            - the connection to use for the script
	 * @param reader
	 *            - the source of the script
	 * @throws IOException
	 *             if there is an error reading from the Reader
	 * @throws SQLException
	 *             if any SQL errors occur
	 */
	private void runScript(Connection conn, Reader reader) throws IOException,
			SQLException {
		// Becomes null after each execution, because generateExecute returns null, and is
		// recreated on the next line read.
		StringBuilder command = null;
		int lineNumber = 0;
		try {
			LineNumberReader lineReader = new LineNumberReader(reader);
			String line = null;
			while ((line = lineReader.readLine()) != null) {
				lineNumber++;
				if (command == null) {
					command = new StringBuilder();
				}
				String trimmedLine = line.trim();
				// When the first "--" is the one inside "<!--" (j + 2 == i), the line is kept
				// whole. Only line is cut here; trimmedLine, which drives the skip and delimiter
				// checks, keeps the original text.
				int i = line.indexOf("--");
				int j = line.indexOf("<!--");
				if (i > -1) {
					if (j == -1 || j + 2 != i) {
						// Snip off any trailing comments
						line = line.substring(0, i);
					}
				}

				if (trimmedLine.startsWith("--")
						|| trimmedLine.length() < 1
						|| trimmedLine.startsWith("//")
						|| (trimmedLine.length() < 1)
						|| trimmedLine.startsWith("--") ||
					(isHandleSharp && trimmedLine.startsWith("#"))
						) {
					// Do nothing

				} else if (lengthOfDelimiterInCommand(trimmedLine) > 0) {
					// Example with delimiters {";"}: "WHERE id = 1;" becomes "WHERE id = 1" and is
					// appended before the whole command runs. A line holding only the delimiter
					// adds nothing and just triggers execution.
					trimmedLine = trimmedLine.substring(0, trimmedLine.length() -
									lengthOfDelimiterInCommand(trimmedLine));
					if (trimmedLine.length() > 0) {
						// No separating space is added before a line that starts with a closing
						// parenthesis.
						if (!trimmedLine.startsWith(")")) {
							command.append(" ");
						}
						command.append(trimmedLine);
					}

					Statement statement = conn.createStatement();
					_log.debug("executing SQL command: " + command.toString());
					if (out != null) {
						out.println();
						out.println("executing SQL command: " + command.toString());
						out.flush();
					}
					boolean hasResults = false;
					// With stopOnError an exception escapes to the outer catch, which reports and
					// rethrows it; an empty command is not sent.
					if (stopOnError) {
						// only execute if the command is not empty String
						if (command.length() > 0) {
							hasResults = statement.execute(command.toString());
						}
					} else {
						try {
							hasResults = statement.execute(command.toString());
						} catch (SQLException e) {
							_log.error("Error executing: " + command + "; " + e.getMessage(),e);
							if (err != null) {
								err.println("Error executing: " + command + " at line number: " + lineReader.getLineNumber());
								err.println(e);
								err.flush();
							}
							// Discards the failed command so the next line starts a new one.
							command = new StringBuilder();
							continue;
						}
					}

					command = generateExecute(conn, statement, hasResults);

				} else {
					// Lines without a delimiter are appended untrimmed, with any trailing --
					// comment removed, followed by a space unless they end with a comma.
					command.append(line);
					if (!line.endsWith(",")) {
						command.append(" ");
					}
				}
			}

			// Runs a last command that no delimiter closed, so a script without a trailing
			// delimiter still executes its final statement.
			if ((command != null) && (command.length() != 0)) {
				Statement statement = conn.createStatement();
				boolean hasResults = false;

				_log.debug("executing SQL command: " + command.toString());
				if (out != null) {
					out.println();
					out.println("executing SQL command: " + command.toString());
					out.flush();
				}

				if (stopOnError) {
						hasResults = statement.execute(command.toString());
				} else {
					try {
						hasResults = statement.execute(command.toString());
					} catch (SQLException e) {
						_log.error("Error executing: " + command + "; " + e.getMessage(),e);
						if (err != null){
							err.println("Error executing: " + command + " at line number: " + lineReader.getLineNumber());
							err.println(e);
							err.flush();
						}
					}
				}

				command = generateExecute(conn, statement, hasResults);
			}

			// One commit for the whole script when the runner is not in autocommit mode.
			if (!autoCommit) {
				conn.commit();
			}
		} catch (SQLException e) {
			// lineNumber is used in these reports because lineReader is scoped inside the try.
			_log.error("Error executing: " + command + "; " + e.getMessage(),e);
			if (err != null){
				err.println("Error executing: " + command + " at line number: " + lineNumber);
				err.println(e);
				err.flush();
			}
			throw e;
		} catch (IOException e) {
			_log.error("Error executing: " + command + "; " + e.getMessage(),e);
			if (err != null){
				err.println("Error executing: " + command + " at line number: " + lineNumber);
				err.println(e);
				err.flush();
			}
			throw e;
		} finally {
			// After a successful commit this rollback has nothing left to undo; on failure it
			// discards the uncommitted statements of a non-autocommit run.
			if (!conn.getAutoCommit()) {
				conn.rollback();
			}
		}
	}

	private StringBuilder generateExecute(Connection conn, Statement statement, boolean hasResults) throws SQLException {
		// Commits after each statement when the runner asked for autocommit but the connection is
		// not in that mode.
		if (this.autoCommit && !conn.getAutoCommit()) {
			conn.commit();
		}
		// Column labels are printed once, then each row's values one per line in column order, all
		// read as strings.
		ResultSet rs = statement.getResultSet();
		if (hasResults && (rs != null)) {
			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			for (int i = 1; i <= cols; i++) {
				String name = md.getColumnLabel(i);
				_log.debug("column name: " + name);
				if (out != null) {
					out.println();
					out.println("column name: " + name);
					out.flush();
				}
			}
			while (rs.next()) {
				for (int i = 1; i <= cols; i++) {
					String value = rs.getString(i);
					_log.debug("value: " + value);
					if (out != null) {
						out.println();
						out.println("value: " + value);
						out.flush();
					}
				}
			}
		}

		// Always null; the caller assigns the result to its command, which resets accumulation for
		// the next statement.
		StringBuilder command = null;
		try {
			// A close failure is reported but not rethrown, so the script carries on.
			statement.close();
		} catch (Exception e) {
			_log.error(e.getMessage(), e);
			if (err != null){
				err.println("Error when retrieving the resultset: " + e.getMessage());
				err.println(e);
				err.flush();
			}
		}

		Thread.yield();
		return command;
	}

	/**
	 * Returns the length of the first delimiter in array order that command ends with, or 0; e.g.
	 * {"GO", ";"} on "SELECT 1;" returns 1.
	 */
	private int lengthOfDelimiterInCommand(String command) {
		for (String del : delimiters) {
			if (command.endsWith(del)) {
				return del.length();
			}
		}
		return 0;
	}
}
