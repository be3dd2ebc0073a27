package com.beldevex.platform.shared.standin.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Execute SQL Query and Run SQL File for MySQL (a real MariaDB, see stubs/bin/start-mariadb; override with
 * -Dmariadb.host/port/db/user/password) and for MS SQL Server, Oracle, DB2 and Sybase (the H2 stand-in driver
 * standin.jdbc.VendorToH2Driver, its files under a temporary jdbc.standin.dir).
 */
class SqlJobsTest {
    static final String PKG = "com.beldevex.platform.shared.executables.actions.";
    static final String DRIVER = "driverClassName=standin.jdbc.VendorToH2Driver";
    static final String SCRIPT = "-- fruit table\nDROP TABLE IF EXISTS fruit;\n"
            + "CREATE TABLE fruit (id INT PRIMARY KEY, name VARCHAR(20), qty INT);\n"
            + "INSERT INTO fruit VALUES (1, 'apple', 5);\nINSERT INTO fruit VALUES (2, 'pear', 7);\n"
            + "INSERT INTO fruit VALUES (3, 'plum', 9);\n";
    static final String MARIADB_HOST = System.getProperty("mariadb.host", "127.0.0.1");
    static final String MARIADB_PORT = System.getProperty("mariadb.port", "3306");
    static final String MARIADB_DB = System.getProperty("mariadb.db", "stepsdb");
    static final String MARIADB_USER = System.getProperty("mariadb.user", "stepuser");
    static final String MARIADB_PASSWORD = System.getProperty("mariadb.password", "steppass");
    @TempDir static Path dir;
    static String oldDir;

    @BeforeAll
    static void standInFolder() {
        oldDir = System.setProperty("jdbc.standin.dir", dir.resolve("h2").toString());
    }

    @AfterAll
    static void restore() {
        if (oldDir == null) {
            System.clearProperty("jdbc.standin.dir");
        } else {
            System.setProperty("jdbc.standin.dir", oldDir);
        }
    }

    /** Connection fields of the vendor's steps; "MySQL" goes to MariaDB, the others to the stand-in driver. */
    static List<String> conn(String vendor, String password) {
        List<String> f = new ArrayList<>();
        if (vendor.equals("MySQL")) {
            f.addAll(Arrays.asList("serverName=" + MARIADB_HOST, "serverPort=" + MARIADB_PORT, "databaseName=" + MARIADB_DB,
                    "userName=" + MARIADB_USER, "userPassword=" + (password == null ? MARIADB_PASSWORD : password)));
        } else {
            f.addAll(Arrays.asList("serverName=127.0.0.1", DRIVER, "userName=sa", "userPassword=" + (password == null ? "s3cret" : password),
                    vendor.equals("Oracle") ? "sid=ORCL" : "databaseName=app"));
        }
        return f;
    }

    static Run run(String cls, List<String> fields, String... more) {
        List<String> all = new ArrayList<>(fields);
        all.addAll(Arrays.asList(more));
        return AgentStandIn.run(PKG + cls, all.toArray(new String[0]));
    }

    static String executeStep(String vendor) {
        return "Execute" + (vendor.equals("MySQL") || vendor.equals("MSSQL") ? vendor : vendor + "SQL");
    }

    static String scriptStep(String vendor) {
        return "RunSQLScript" + (vendor.equals("DB2") ? "DB2SQL" : vendor);
    }

    static void ok(Run r) {
        assertTrue(r.result.isResult(), r.result.getDescription());
    }

    static void fails(Run r, String text) {
        assertFalse(r.result.isResult(), r.result.getDescription());
        assertTrue(r.result.getDescription().contains(text), r.result.getDescription());
    }

    /** Run SQL File creates and fills a table; Execute SQL Query inserts a row and then reads all rows back. */
    @ParameterizedTest
    @ValueSource(strings = { "MySQL", "MSSQL", "Oracle", "DB2", "Sybase" })
    void scriptThenQuery(String vendor) throws IOException {
        Path sql = Files.writeString(dir.resolve(vendor + ".sql"), SCRIPT);
        ok(run(scriptStep(vendor), conn(vendor, null), "SQLFileToExecute=" + sql));

        Run insert = run(executeStep(vendor), conn(vendor, null), "isUpdate=true", "expectedNumberOfAffectedLines=1",
                "SQLQueryToExecute=INSERT INTO fruit VALUES (4, 'fig', 2)");
        ok(insert);
        assertEquals(1, insert.out("numberOfActualAffectedLines"));

        Run select = run(executeStep(vendor), conn(vendor, null), "SQLQueryToExecute=SELECT id, name, qty FROM fruit ORDER BY id");
        ok(select);
        assertTrue(select.result.getDescription().contains("The result contained 4 lines."), select.result.getDescription());
        assertEquals(false, select.out("resultIsEmpty"));
        Object[][] rows = (Object[][]) select.out("resultSet");
        assertEquals(4, rows.length);
        assertArrayEquals(new Object[] { 2, "pear", 7 }, rows[1]);
        assertTrue(select.result.toString().contains("<td>3</td><td>plum</td><td>9</td>"), select.result.toString());

        Run batch = run(executeStep(vendor), conn(vendor, null), "isUpdate=true", "batchMode=true", "expectedNumberOfAffectedLines=3",
                "SQLQueryToExecute=INSERT INTO fruit VALUES (5, 'kiwi', 1)\nGO\nINSERT INTO fruit VALUES (6, 'lime', 1)\nGO\nUPDATE fruit SET qty = 2 WHERE id = 5\nGO\n");
        ok(batch);
        assertEquals(3, batch.out("numberOfActualAffectedLines"));
    }

    /** The batch separator GO splits between statements, not inside a word such as CATEGORY or GOLD. */
    @ParameterizedTest
    @ValueSource(strings = { "MySQL", "Oracle" })
    void batchSeparatorInsideAWord(String vendor) {
        Run batch = run(executeStep(vendor), conn(vendor, null), "isUpdate=true", "batchMode=true", "expectedNumberOfAffectedLines=1",
                "SQLQueryToExecute=CREATE TABLE IF NOT EXISTS shelf (CATEGORY VARCHAR(20))\nGO\nINSERT INTO shelf VALUES ('GOLD')\nGO\n");
        ok(batch);
        assertEquals(1, batch.out("numberOfActualAffectedLines"));
    }

    /** A wrong password fails at connection, bad SQL in the query, a create without isUpdate is refused, a missing script file is named. */
    @ParameterizedTest
    @ValueSource(strings = { "MySQL", "Oracle" })
    void mistakes(String vendor) throws IOException {
        ok(run(executeStep(vendor), conn(vendor, null), "isUpdate=true",
                "SQLQueryToExecute=CREATE TABLE IF NOT EXISTS probe (id INT)"));
        fails(run(executeStep(vendor), conn(vendor, "wrong"), "SQLQueryToExecute=SELECT 1 FROM probe"),
                "database connection establishment");
        fails(run(executeStep(vendor), conn(vendor, null), "SQLQueryToExecute=SELEC id FROM probe"), "An error occurred during query");
        fails(run(executeStep(vendor), conn(vendor, null), "SQLQueryToExecute=create table other (id int)"),
                "is Update field must be set to true");
        fails(run(scriptStep(vendor), conn(vendor, "wrong"), "SQLFileToExecute=" + Files.writeString(dir.resolve(vendor + "-probe.sql"), "DELETE FROM probe;\n")),
                "Cannot establish database connection");
        fails(run(scriptStep(vendor), conn(vendor, null), "SQLFileToExecute=" + dir.resolve("none.sql")), "Cannot find file");
    }

    /** A failing statement stops the script and rolls back the rows it inserted (MS SQL stand-in, stopOnError). */
    @Test
    void scriptErrorRollsBack() throws IOException {
        List<String> c = conn("MSSQL", null);
        ok(run("ExecuteMSSQL", c, "isUpdate=true", "SQLQueryToExecute=CREATE TABLE IF NOT EXISTS veg (name VARCHAR(20))"));
        Path sql = Files.writeString(dir.resolve("bad.sql"), "INSERT INTO veg VALUES ('kale');\nINSERT INTO nowhere VALUES (1);\n");
        fails(run("RunSQLScriptMSSQL", c, "SQLFileToExecute=" + sql), "Fail to run script");
        fails(run("RunSQLScriptMSSQL", conn("MSSQL", "wrong"), "SQLFileToExecute=" + sql), "Wrong user name or password");
        Run count = run("ExecuteMSSQL", c, "SQLQueryToExecute=SELECT COUNT(*) FROM veg");
        ok(count);
        assertEquals(0L, ((Number) ((Object[][]) count.out("resultSet"))[0][0]).longValue());
    }
}
