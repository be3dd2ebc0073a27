/* Part of the plain stand-in for a Windows host behind JNIWrapper's win32 pack (not served): the ADODB.Connection
 * COM object. "DSN=name;UID=..;PWD=..;" names an ODBC data source of the host state (dsn.<name>.url, .user,
 * .password), and Open really opens its JDBC URL with the JDBC driver that takes it. */
package com.jniwrapper.win32.host;

import com.jniwrapper.win32.automation.AutomationException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

public class AdoConnection {
    private static final String SOURCE = "Microsoft OLE DB Provider for ODBC Drivers";
    private String connectionString = "";
    private Connection connection;

    public void setProperty(String name, Object value) {
        if ("connectionstring".equalsIgnoreCase(name)) {
            connectionString = value == null ? "" : value.toString();
        } else {
            // Only ConnectionString can be set here. A real ADO Connection has more properties,
            // such as CommandTimeout, and this rejects them as unknown names.
            throw new AutomationException(SOURCE, "Unknown name: " + name, null);
        }
    }

    public Object getProperty(String name) {
        if ("state".equalsIgnoreCase(name)) {
            return connection == null ? 0 : 1;
        }
        throw new AutomationException(SOURCE, "Unknown name: " + name, null);
    }

    public Object invoke(String method) {
        if ("open".equalsIgnoreCase(method)) {
            open();
        } else if ("close".equalsIgnoreCase(method)) {
            close();
        } else {
            throw new AutomationException(SOURCE, "Unknown name: " + method, null);
        }
        return null;
    }

    private void open() {
        if (connection != null) {
            throw new AutomationException(SOURCE, "Operation is not allowed when the object is open.", null);
        }
        Map<String, String> parts = new HashMap<String, String>();
        for (String p : connectionString.split(";")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                parts.put(p.substring(0, eq).trim().toUpperCase(Locale.ROOT), p.substring(eq + 1));
            }
        }
        String dsn = parts.get("DSN");
        String[] ds = dsn == null ? null : WindowsHost.read(s -> {
            String k = "dsn." + dsn.toLowerCase(Locale.ROOT) + ".";
            String url = s.getProperty(k + "url");
            return url == null ? null : new String[]{url, s.getProperty(k + "user"), s.getProperty(k + "password")};
        });
        if (ds == null) {
            throw new AutomationException(SOURCE,
                    "[Microsoft][ODBC Driver Manager] Data source name not found and no default driver specified", null);
        }
        String user = parts.containsKey("UID") ? parts.get("UID") : ds[1];
        String password = parts.containsKey("PWD") ? parts.get("PWD") : ds[2];
        try {
            connection = connect(ds[0], user, password);
        } catch (SQLException e) {
            throw new AutomationException(SOURCE, "[Microsoft][ODBC Driver Manager] Connection to data source " + dsn
                    + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Opens the URL with the first JDBC driver on the class path that takes it. Drivers are tried one by one, so
     * one that cannot load under a Windows os.name (the JDK has no Windows socket options here) is skipped.
     */
    private static Connection connect(String url, String user, String password) throws SQLException {
        Properties info = new Properties();
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Iterator<ServiceLoader.Provider<Driver>> it = ServiceLoader.load(Driver.class,
                loader != null ? loader : AdoConnection.class.getClassLoader()).stream().iterator();
        while (it.hasNext()) {
            Driver driver;
            try {
                driver = it.next().get();
            } catch (Throwable unusable) {
                continue;
            }
            if (driver.acceptsURL(url)) {
                return driver.connect(url, info);
            }
        }
        throw new SQLException("No suitable driver found for " + url);
    }

    public void close() {
        // Closing a connection that is already closed does nothing here, while ADO raises an error
        // for it.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // closing a broken connection: nothing left to release
            }
            connection = null;
        }
    }
}
