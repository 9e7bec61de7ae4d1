/*
 * Runs DbHelper against local PostgreSQL databases named in the pool settings. The tests cover the
 * call text built for functions, table-valued function queries, the application name on
 * connections, how pool errors surface, the choice of read-only datasource, quiet close and
 * rollback, and logging of batch failures. Most tests open a connection by datasource name and
 * check the outcome with a one-value query through queryString. Log output is read through
 * LogCapture.
 */
package net.oblato.dbutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.oblato.connectionpool.ConnectionPoolException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

class DbHelperTest {

    private final DbHelper helper = new DbHelper();

    /**
     * Returns the first column of the first row as text, or null when the value is SQL null.
     */
    private static String queryString(Connection con, String sql) throws SQLException {
        try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void buildsFunctionCallText() {
        // Each builder joins count placeholders with ", ", so two gives "?, ?" and zero leaves the
        // parentheses empty.
        assertEquals("{call f(?, ?)}", DbHelper.buildCall("f", 2));
        assertEquals("select f(?, ?)", DbHelper.buildUpdate("f", 2));
        assertEquals("select * from f(?, ?)", DbHelper.buildQuery("f", 2));
        assertEquals("{call f()}", DbHelper.buildCall("f", 0));
        assertEquals("select f()", DbHelper.buildUpdate("f", 0));
        assertEquals("select * from f()", DbHelper.buildQuery("f", 0));
    }

    @Test
    void preparesTableValuedFunctionQuery() throws Exception {
        Connection con = helper.getConnection("config");
        // The query form is "select * from f(?, ?)", so binding 1 and 3 to generate_series yields
        // the rows 1, 2 and 3.
        PreparedStatement stmt = DbHelper.prepareStatement(con, "generate_series", 2);
        stmt.setInt(1, 1);
        stmt.setInt(2, 3);
        ResultSet rs = stmt.executeQuery();
        StringBuilder rows = new StringBuilder();
        while (rs.next()) {
            rows.append(rs.getInt(1));
        }
        helper.closeQuietly(con, stmt, rs);
        assertEquals("123", rows.toString());
        // One closeQuietly call closes all three objects.
        assertTrue(con.isClosed() && stmt.isClosed() && rs.isClosed());
    }

    @Test
    void poolConnectionCarriesApplicationName() throws Exception {
        String thread = Thread.currentThread().getName();
        // A run of 100 'x' characters, longer than PostgreSQL keeps for application_name.
        String longInfo = new String(new char[100]).replace('\0', 'x');
        try (Connection con = helper.getConnection(DatasourceDefinition.CONFIG, " batch ")) {
            // The info is trimmed and joined to the thread name with " - ". When the info is null,
            // the thread name alone is sent.
            assertEquals("batch - " + thread, queryString(con, "select current_setting('application_name')"));
        }
        try (Connection con = helper.getConnection("config", (String) null)) {
            assertEquals(thread, queryString(con, "select current_setting('application_name')"));
        }
        try (Connection con = helper.getConnection("config", longInfo)) {
            // PostgreSQL cuts application_name to 63 characters, so none of the thread-name suffix
            // survives.
            assertEquals(longInfo.substring(0, 63), queryString(con, "select current_setting('application_name')"));
        }
    }

    @Test
    void poolFailuresReachTheCaller() {
        // The pool's failure comes back wrapped in an SQLException whose cause is the pool's own
        // exception.
        SQLException ex = assertThrows(SQLException.class, () -> helper.getConnection("nosuchdatasource"));
        assertInstanceOf(ConnectionPoolException.class, ex.getCause());
        // A null datasource name is not turned into an SQLException and surfaces as a
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> helper.getConnection((String) null, true, "x"));
    }

    @Test
    void readOnlyUsesRoDatasourceOrFallsBack() throws Exception {
        // The two datasources land on different databases, which covers both the "ro" datasource
        // and the fallback to the plain one.
        try (Connection con = helper.getConnection("config", true, "ro")) {
            assertEquals("postgres", queryString(con, "select current_database()"));
        }
        try (Connection con = helper.getConnection("resource", true, "ro")) {
            assertEquals("test", queryString(con, "select current_database()"));
        }
    }

    @Test
    void closesQuietlyAndRollsBack() throws Exception {
        Connection con = helper.getConnection("config");
        helper.closeQuietly(con);
        assertTrue(con.isClosed());
        // Nulls for all three arguments are accepted without an exception.
        helper.closeQuietly((Connection) null, null, null);

        // a pool that commits on return, so only the helper's own rollback can undo the work
        BasicDataSource ds = new BasicDataSource();
        ds.setUrl("jdbc:postgresql://localhost:5432/test");
        ds.setUsername("postgres");
        // With a single connection, the later getConnection receives the same server session,
        // where a committed temp table would still be visible.
        ds.setMaxTotal(1);
        ds.setRollbackOnReturn(false);
        try {
            Connection tx = ds.getConnection();
            tx.setAutoCommit(false);
            tx.createStatement().execute("create temp table dbutils_rollback_probe (id int)");
            helper.rollbackAndCloseQuietly(tx);
            assertTrue(tx.isClosed());
            try (Connection same = ds.getConnection()) {
                // to_regclass returns null when no such table exists, so a null here proves the
                // helper rolled back before closing.
                assertNull(queryString(same, "select to_regclass('dbutils_rollback_probe')::text"));
            }
        } finally {
            ds.close();
        }
    }

    @Test
    void logsBatchUpdateFailure() {
        StringWriter log = LogCapture.start();
        BatchUpdateException plain = new BatchUpdateException("batch failed", "22000", 7, new int[0]);
        BatchUpdateException chained = new BatchUpdateException("batch failed", "23505", 9, new int[0]);
        chained.setNextException(new SQLException("duplicate key"));

        // The same instance is returned, so callers can throw it on.
        assertSame(plain, DbHelper.handleBatchUpdateException("plain", plain, LogManager.getLogger("caller")));
        assertSame(chained, DbHelper.handleBatchUpdateException("chained", chained, LogManager.getLogger("caller")));
        // Without a chained exception, the batch exception itself is logged. With one, the next
        // exception's text is logged instead, while the SQLState and error code come from the
        // outer exception.
        assertTrue(log.toString().contains("ERROR plain! SQLState=22000, ErrorCode=7 java.sql.BatchUpdateException: batch failed"), log.toString());
        assertTrue(log.toString().contains("ERROR chained! SQLState=23505, ErrorCode=9 java.sql.SQLException: duplicate key"), log.toString());
    }
}
