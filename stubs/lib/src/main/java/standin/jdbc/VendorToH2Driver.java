// Stand-in for the Oracle, Microsoft SQL Server (and i-net), IBM DB2 and Sybase jConnect JDBC drivers, whose servers
// can't run here: accepts the URLs util/db/DBConnectionFactory builds and opens a file-based H2 database in that vendor's mode.
package standin.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pass this class as a step's driverClassName. Each vendor/host/port/database of a URL is one H2 database file
 * under the folder named by the system property {@value #DIR_PROPERTY} (default: jdbc-standin under java.io.tmpdir),
 * so what one step writes the next one reads. The user and password that first open a database become its
 * administrator; later connections must give the same ones. Sybase runs in H2's MSSQLServer mode, the nearest
 * T-SQL dialect.
 */
public class VendorToH2Driver implements Driver {

	public static final String DIR_PROPERTY = "jdbc.standin.dir";

	private static final Pattern SQLSERVER = Pattern.compile("jdbc:sqlserver://([^:;/\\\\]+)(?::(\\d+))?(;.*)?");
	private static final Pattern INET = Pattern.compile("jdbc:inetdae7:([^:?]+)(?::(\\d+))?(\\?.*)?");
	private static final Pattern ORACLE = Pattern.compile("jdbc:oracle:thin:@//([^:/]+)(?::(\\d+))?/([^/]+)");
	private static final Pattern DB2 = Pattern.compile("jdbc:db2://([^:/]+)(?::(\\d+))?/([^:;/]+)(:.*)?");
	private static final Pattern SYBASE = Pattern.compile("jdbc:sybase:Tds:([^:/]+)(?::(\\d+))?(?:/([^/]+))?");
	private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_.$-]+");

	@Override
	public boolean acceptsURL(String url) {
		return target(url) != null;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Target t = target(url);
		if (t == null) {
			return null;
		}
		for (String name : new String[] { t.host, t.database }) {
			if (!SAFE_NAME.matcher(name).matches() || name.startsWith(".")) {
				throw new SQLException("Invalid server or database name [" + name + "] in " + url, "08001");
			}
		}
		Properties props = new Properties();
		props.putAll(info);
		// No native Windows login happens here, unlike the SQL Server driver; H2 just checks the
		// name against the database's first user.
		if (t.integratedSecurity) {
			// Windows authentication: the logged-on OS user, no password
			props.setProperty("user", System.getProperty("user.name"));
			props.setProperty("password", "");
		}
		File dir = new File(System.getProperty(DIR_PROPERTY, new File(System.getProperty("java.io.tmpdir"),
				"jdbc-standin").getPath()));
		File db = new File(dir, t.vendor + File.separator + t.host + "_" + t.port + File.separator + t.database);
		String h2Url = "jdbc:h2:file:" + db.getAbsolutePath() + ";MODE=" + t.mode;
		return new org.h2.Driver().connect(h2Url, props);
	}

	private static Target target(String url) {
		if (url == null) {
			return null;
		}
		Matcher m;
		if ((m = SQLSERVER.matcher(url)).matches() || (m = INET.matcher(url)).matches()) {
			return new Target("mssql", "MSSQLServer", m.group(1), port(m.group(2), 1433),
					option(m.group(3), "database", "master"), "true".equals(option(m.group(3), "integratedSecurity", "")));
		}
		if ((m = ORACLE.matcher(url)).matches()) {
			return new Target("oracle", "Oracle", m.group(1), port(m.group(2), 1521), m.group(3), false);
		}
		if ((m = DB2.matcher(url)).matches()) {
			return new Target("db2", "DB2", m.group(1), port(m.group(2), 50000), m.group(3), false);
		}
		if ((m = SYBASE.matcher(url)).matches()) {
			return new Target("sybase", "MSSQLServer", m.group(1), port(m.group(2), 5000),
					m.group(3) == null ? "master" : m.group(3), false);
		}
		return null;
	}

	private static int port(String port, int defaultPort) {
		return port == null ? defaultPort : Integer.parseInt(port);
	}

	/** Reads key=value from a ";" (or "?", "&") separated option list, e.g. ";database=app;integratedSecurity=true;". */
	private static String option(String options, String key, String defaultValue) {
		if (options != null) {
			for (String pair : options.split("[;?&]")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(key)) {
					return pair.substring(eq + 1).trim();
				}
			}
		}
		return defaultValue;
	}

	private static final class Target {
		final String vendor;
		final String mode;
		final String host;
		final int port;
		final String database;
		final boolean integratedSecurity;

		Target(String vendor, String mode, String host, int port, String database, boolean integratedSecurity) {
			this.vendor = vendor;
			this.mode = mode;
			this.host = host;
			this.port = port;
			this.database = database;
			this.integratedSecurity = integratedSecurity;
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
