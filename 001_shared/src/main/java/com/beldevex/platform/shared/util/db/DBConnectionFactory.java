/*
 * Opens JDBC connections to MySQL, SQL Server, Oracle, Sybase and DB2 by loading a driver class by
 * name, instantiating it, and calling its connect method directly, so DriverManager's registry is
 * not used to pick the driver. Each public get…Connection method falls back to a per-database
 * default driver class when the given name is null. It then builds a URL from server, port and
 * database, or uses a caller-supplied connection string unchanged. User and password are passed as
 * Properties built by the shared createConnectionProperties helper. Class loading, instantiation
 * and connect failures are rethrown as SQLException naming the driver or the URL. A static
 * initializer points DriverManager's log writer at a LogPrintWriter once, when the class loads.
 */
package com.beldevex.platform.shared.util.db;

import com.beldevex.platform.shared.api.Password;

import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBConnectionFactory {

	//MYSQL
    public static final String DEFAULT_DRIVER_MYSQL="com.mysql.jdbc.NonRegisteringDriver";
    public static final int DEFAULT_SERVER_PORT_MYSQL = 3306;
    
    //MSSQL
    public final static String DEFAULT_DRIVER_MSSQL = "com.inet.tds.TdsDriver";
    public final static String DEFAULT_MS_DRIVER_MSSQL = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    /**
     * A port equal to this value is omitted from the generated SQL Server URL, giving host only
     * instead of host:1433.
     */
    public static final int DEFAULT_SERVER_PORT_MSSQL = 1433;

    //ORACLE
    public static final String DEFAULT_DRIVER_ORACLE="oracle.jdbc.driver.OracleDriver";
    public static final int DEFAULT_SERVER_PORT_ORACLE=1521;

    //Sybase
    public static final String DEFAULT_DRIVER_SYBASE="com.sybase.jdbc3.jdbc.SybDriver";
    public static final int DEFAULT_SERVER_PORT_SYBASE=5000;
    
    //DB2
    public static final String DEFAULT_DRIVER_DB2="com.ibm.db2.jcc.DB2Driver";
    public static final int DEFAULT_SERVER_PORT_DB2=50000;
    
    /**
     * Used by the static initializer and by the SQL Server URL builder for debug output.
     */
    protected static transient Logger _log = LoggerFactory.getLogger(DBConnectionFactory.class);
    static {
    	// Runs once at class load with a path relative to the working directory; if the file
    	// cannot be opened, the failure is only logged, and connections still work without the
    	// DriverManager trace.
    	try {
			DriverManager.setLogWriter(new LogPrintWriter("./logs/sql_actions.log"));
		} catch (FileNotFoundException e) {
			_log.error("cannot set the logger of sql actions, reason: " + e.getMessage(), e);
		}
    }
    
	/**
	 * Uses the default MySQL driver when driverClassName is null and creates it with its
	 * no-argument constructor. It connects with the URL from createConnectionStringMySQL and the
	 * user/password properties. Under the JDBC Driver contract, connect returns null rather than
	 * throwing when the driver does not accept the URL, so callers may get null back.
	 */
	public static Connection getMySQLConnection(String driverClassName, String serverName, int serverPort, String databaseName, String userName,Password userPassword, String connectionString) throws SQLException {
		Class driverClass = null;
		try {
			if (driverClassName == null) {
				driverClassName = DEFAULT_DRIVER_MYSQL;
			}
			driverClass = Class.forName(driverClassName);
			Driver driver = (Driver) driverClass.newInstance();    // make sure the driver is loaded
			return driver.connect(createConnectionStringMySQL(serverName, serverPort, databaseName, connectionString), createConnectionProperties(userName, userPassword));
		} catch (ClassNotFoundException e) {
			throw new SQLException("Failed to initialize driver: " + driverClassName, e);
		} catch (InstantiationException e) {
			throw new SQLException("Failed to initialize driver: " +  driverClassName, e);
		} catch (IllegalAccessException e) {
			throw new SQLException("Failed to initialize driver: " + driverClassName, e);
		} catch (SQLException e) {
			// The URL is rebuilt only for the message; the original exception is kept as the
			// cause.
			throw new SQLException("Failed to get connection for: " + createConnectionStringMySQL(serverName, serverPort, databaseName, connectionString), e);
		}
	}

	private static String createConnectionStringMySQL(String serverName, int serverPort, String databaseName, String connectionString) {
		if (connectionString == null) {
			return "jdbc:mysql://" + serverName + ":" + serverPort + "/" + databaseName;
		} else {
			return connectionString;
		}
	}
	
	/**
	 * Supplies the credentials for every driver.connect call except SQL Server with Windows
	 * authentication; userName must be non-null for the same reason given for the password below.
	 */
	private static Properties createConnectionProperties(String userName,
			Password userPassword) {
		Properties p = new Properties();
		p.setProperty("user", userName);
		// Properties rejects null values, so a missing password is simply not set
		if (userPassword != null) {
			p.setProperty("password", userPassword.getPassword());
		}
		return p;
	}


	/**
	 * Same flow as the MySQL method, except that it adds a second driver class to fall back on and
	 * a Windows authentication mode that sends no credentials.
	 */
	public static Connection getMSSQLConnection(String driverClassName,
			String serverName, int serverPort, String databaseName, String userName, Password userPassword, boolean useWindowsAuthentication, String conString) throws SQLException {
		Class driverClass = null;
		// The URL is built before the driver is chosen, and its format depends only on whether the
		// inet driver class loads, not on driverClassName.
		String connectionString = createConnectionStringMSSQL(serverName,
				serverPort, databaseName, useWindowsAuthentication, conString);
		try {
			if (driverClassName == null) {
				driverClassName = DEFAULT_DRIVER_MSSQL;
			}
			try {
				// If the requested or default class is missing, the Microsoft driver is tried. If
				// that is also missing, the second ClassNotFoundException reaches the catch below
				// with driverClassName already switched to the Microsoft class.
				driverClass = Class.forName(driverClassName);
			} catch (ClassNotFoundException e) {
				driverClassName = DEFAULT_MS_DRIVER_MSSQL;
				driverClass = Class.forName(driverClassName);
			}

			// With Windows authentication an empty Properties is passed, so no user or password
			// reaches the driver and only the integratedSecurity flag in the URL applies.
			Driver driver = (Driver) driverClass.newInstance(); // make sure the
																// driver is
																// loaded

			return (getUseWindowsAuthentication(useWindowsAuthentication)) ? driver
					.connect(connectionString, new Properties()) : driver
					.connect(connectionString, createConnectionProperties(
							userName, userPassword));
		} catch (ClassNotFoundException e) {
			throw new SQLException("Failed to initialize driver: "
					+ driverClassName + " (" + e.getMessage() + ")", e);
		} catch (SQLException e) {
			throw new SQLException("Failed to get connection for: "
					+ createConnectionStringMSSQL(serverName, serverPort,
							databaseName, useWindowsAuthentication, conString) + " ("
					+ e.getMessage() + ")", e);
		} catch (InstantiationException e) {
			throw new SQLException("Failed to initialize driver: "
					+ driverClassName, e);
		} catch (IllegalAccessException e) {
			throw new SQLException("Failed to initialize driver: "
					+ driverClassName, e);
		}
	}

	/**
	 * Builds a URL in the inet format when that driver class loads, otherwise in the Microsoft
	 * format; a non-null connectionString bypasses both.
	 */
	private static String createConnectionStringMSSQL(String serverName, int serverPort, String databaseName, Boolean useWindowsAuthentication, String connectionString) {
		if (connectionString == null) {
			StringBuilder sb = null;
			try {
				Class.forName(DEFAULT_DRIVER_MSSQL);
				// Example: server db1, port 1500 and database app give
				// jdbc:inetdae7:db1:1500?database=app; with port 1433 the :1500 part is simply
				// absent.
				sb = new StringBuilder("jdbc:inetdae7:").append(serverName).append((serverPort == DEFAULT_SERVER_PORT_MSSQL) ? "" : (":" + serverPort)).append("?database=").append(databaseName);
				if (getUseWindowsAuthentication(useWindowsAuthentication)) {
					sb = sb.append(";integratedSecurity=true;");
				}
				String result = sb.toString();
				_log.debug(String.format("Connection string is [%s]", result));
				return result;
			} catch (ClassNotFoundException e) {
				// no luck. try with microsoft driver.
				sb = new StringBuilder("jdbc:sqlserver://").append(serverName).append((serverPort == DEFAULT_SERVER_PORT_MSSQL) ? "" : (":" + serverPort)).append(";database=").append(databaseName);
				if (getUseWindowsAuthentication(useWindowsAuthentication)) {
					sb = sb.append(";integratedSecurity=true;");
				}
				String result = sb.toString();
				_log.debug(String.format("Connection string is [%s]", result));
				return result;
			}
		} else {
			return connectionString;
		}
	}

	/**
	 * Treats null as false so the Boolean parameter never unboxes null in the conditions that use
	 * it.
	 */
	private static Boolean getUseWindowsAuthentication(Boolean useWindowsAuthentication) {
		if (useWindowsAuthentication == null) {
			useWindowsAuthentication = false;
		}
		return useWindowsAuthentication;
	}
	

	/**
	 * The default driver and URL are resolved before the try block; sid becomes the last path
	 * segment of the thin-driver URL.
	 */
	public static Connection getOracleSQLConnection(String driverClassName,
			String serverName, int serverPort, String userName,
			Password userPassword, String sid, String conString) throws SQLException {
		if (driverClassName == null) {
			driverClassName = DEFAULT_DRIVER_ORACLE;
		}
		String connectionString= createConnectionStringOracleSQL(serverName, serverPort, sid, conString);
		Class driverClass = null;
		try {
			driverClass = Class.forName(driverClassName);
			Driver driver = (Driver) driverClass.newInstance(); // make sure the driver is loaded
			return driver.connect(connectionString, createConnectionProperties(userName, userPassword));
		} catch (ClassNotFoundException e) {
			throw new SQLException("Failed to initialize driver: " 	+ driverClassName, e);
		} catch (SQLException e) {
			throw new SQLException("Failed to get connection for: " 	+ createConnectionStringOracleSQL(serverName, serverPort, sid, conString), e);
		} catch (InstantiationException e) {
			throw new SQLException("Failed to initialize driver: " +  driverClassName, e);
		} catch (IllegalAccessException e) {
			throw new SQLException("Failed to initialize driver: " + driverClassName, e);
		}
		
	}
	
	private static String createConnectionStringOracleSQL(String serverName, int serverPort, String sid, String connectionString) {
		if (connectionString == null) {
		// Example: server ora1, port 1521 and sid ORCL give jdbc:oracle:thin:@//ora1:1521/ORCL.
		return  "jdbc:oracle:thin:@//" + serverName
		+ ":" + serverPort + "/" + sid;
		} else {
			return connectionString;
		}
	}

	/**
	 * Parameter order differs from the MySQL method: userName and userPassword come before
	 * serverPort.
	 */
	public static Connection getSybaseSQLConnection(String driverClassName,
			String serverName, String userName,
			Password userPassword, int serverPort, String databaseName, String connectionString) throws SQLException {
		Class driverClass = null;
		try {
			if (driverClassName == null) {
				driverClassName = DEFAULT_DRIVER_SYBASE;
			}
			driverClass = Class.forName(driverClassName);
			Driver driver = (Driver) driverClass.newInstance(); // make sure the driver is loaded
			return driver.connect(createConnectionStringSybaseSQL(serverName, serverPort, databaseName, connectionString), createConnectionProperties(userName, userPassword));
		} catch (ClassNotFoundException e) {
			throw new SQLException("Failed to initialize driver: " +  driverClassName, e);
		} catch (InstantiationException e) {
			throw new SQLException("Failed to initialize driver: " +  driverClassName, e);
		} catch (IllegalAccessException e) {
			throw new SQLException("Failed to initialize driver: " +  driverClassName, e);
		} catch (SQLException e) {
			throw new SQLException("Failed to get connection for: " + createConnectionStringSybaseSQL(serverName, serverPort, databaseName, connectionString), e);
		}
	}

	private static String createConnectionStringSybaseSQL(String serverName, int serverPort, String databaseName, String connectionString) {
		if (connectionString == null) {
			String conStr = "jdbc:sybase:Tds:" + serverName + ":" + serverPort;
			// The database part is optional: db1, 5000 and a null or empty database give
			// jdbc:sybase:Tds:db1:5000, while database app adds /app.
			if ((databaseName != null) && (!databaseName.isEmpty())) {
				conStr+="/" + databaseName;
			}
			return conStr;
		} else {
			return connectionString;
		}
	}

	/**
	 * Same parameter order as the Sybase method, with the same load, instantiate and connect flow.
	 */
	public static Connection getDB2SQLConnection(String driverClassName, String serverName, String userName, Password userPassword, int serverPort, String databaseName, String connectionString) throws SQLException {
		Class driverClass = null;
		try {
			if (driverClassName == null) {
				driverClassName = DEFAULT_DRIVER_DB2;
			}
			driverClass = Class.forName(driverClassName);
			Driver driver = (Driver) driverClass.newInstance(); // make sure the driver is loaded
			return driver.connect(createConnectionStringDB2(serverName, serverPort, databaseName, connectionString), createConnectionProperties(userName, userPassword));
		} catch (ClassNotFoundException e) {
			throw new SQLException("Failed to initialized driver: " + driverClassName, e);
		} catch (SQLException e) {
			throw new SQLException("Failed to get connection for: " + createConnectionStringDB2(serverName, serverPort, databaseName, connectionString), e);
		} catch (InstantiationException e) {
			throw new SQLException("Failed to initialize driver: " +  driverClassName, e);
		} catch (IllegalAccessException e) {
			throw new SQLException("Failed to initialize driver: " +  driverClassName, e);
		}
	}


	private static String createConnectionStringDB2(String serverName, int serverPort, String databaseName, String connectionString) {
		if (connectionString == null) {
			String s= "jdbc:db2://" + serverName + ":" + serverPort + "/" + databaseName + ":retrieveMessagesFromServerOnGetMessage=true;";
			return "jdbc:db2://" + serverName + ":" + serverPort + "/" + databaseName + ":retrieveMessagesFromServerOnGetMessage=true;";
		} else {
			return connectionString;
		}
	}
	
	
}
