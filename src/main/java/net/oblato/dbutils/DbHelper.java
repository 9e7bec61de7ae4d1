package net.oblato.dbutils;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import net.oblato.dbutils.trace.ConnectionTracer;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbHelper {

    private static final Logger LOG = LogManager.getLogger(DbHelper.class);

    private static final String JNDI_DATASOURCE_PREFIX_JBOSS_7 = "java:jboss/datasources/";
    private static final String ENV_JBOSS_SERVER_CONFIG_DIR = "jboss.server.config.dir";
    private static final String READ_ONLY_SUFFIX = "_ro";

    private static final String CLIENT_INFO_APPLICATION_NAME = "ApplicationName";

    /**
     * Null until first checked, then shared by all instances. Concurrent first calls may each
     * compute it, always from the same system property.
     */
    private static Boolean jbossEnvironment = null;

    /**
     * Build a '{call ...}' statement for a stored procedure
     *
     * @param functionName name of the stored procedure
     * @param paramAmount number of parameter placeholders
     * @return the call statement
     */
    public static String buildCall(final String functionName, final int paramAmount) {
        // Placeholders are comma-separated, e.g. buildCall("f", 3) gives "{call f(?, ?, ?)}"; 0
        // gives "{call f()}".
        String params = StringUtils.repeat("?", ", ", paramAmount);
        return StringUtils.join("{call ", functionName, "(", params, ")}");
    }

    /**
     * Same placeholder list as a scalar select, e.g. buildUpdate("f", 2) gives "select f(?, ?)".
     */
    public static String buildUpdate(final String functionName, final int paramAmount) {
        String params = StringUtils.repeat("?", ", ", paramAmount);
        return StringUtils.join("select ", functionName, "(", params, ")");
    }

    /**
     * Generate a 'select * from' query to query a table valued function
     *
     * @param functionName name of the function
     * @param paramAmount number of parameter placeholders
     * @return the query
     */
    public static String buildQuery(final String functionName, final int paramAmount) {
        // For example, buildQuery("f", 1) gives "select * from f(?)".
        String params = StringUtils.repeat("?", ", ", paramAmount);
        return StringUtils.join("select * from ", functionName, "(", params, ")");
    }

    /**
     * Helper function for preparing a select query
     *
     * @param con the connection to prepare the statement on
     * @param functionName name of the function
     * @param paramAmount number of parameter placeholders
     * @return the prepared statement
     * @throws SQLException
     */
    public static PreparedStatement prepareStatement(Connection con, String functionName, int paramAmount) throws SQLException {
        String params = StringUtils.repeat("?", ", ", paramAmount);
        // Same text as buildQuery; the caller owns the returned statement and must close it.
        String query = StringUtils.join("select * from ", functionName, "(", params, ")");
        return con.prepareStatement(query);
    }

    /**
     * Checks once whether this is a JBoss environment and caches the result
     * 
     * @return true if system property jboss.server.config.dir is set, otherwise false
     */
    private boolean isJbossEnvironment() {
        if (jbossEnvironment == null) {
            final String serverConfDir = System.getProperty(ENV_JBOSS_SERVER_CONFIG_DIR);
            LOG.debug("{}: {}", ENV_JBOSS_SERVER_CONFIG_DIR, serverConfDir);

            // if this system property is set then assume that this is a jboss server (app/web)
            if (StringUtils.isNotBlank(serverConfDir)) {
                LOG.debug("This is a JBoss 7 environment (or higher). Local context will be used.");
                jbossEnvironment = true;
            } else {
                LOG.debug("This is a NOT JBoss environment. Remote context will be used.");
                jbossEnvironment = false;
            }
        }
        return jbossEnvironment;
    }

    /**
     * Get a database connection via JNDI lookup of the datasource
     *
     * @param dsName
     * @return the connection object
     * @throws NamingException
     * @throws SQLException
     */
    private Connection getConnectionFromJboss(String dsName) throws NamingException, SQLException {
        String jndiName = JNDI_DATASOURCE_PREFIX_JBOSS_7 + dsName;

        // A new InitialContext is created on every call.
        DataSource ds = (DataSource) new InitialContext().lookup(jndiName);
        return ds.getConnection();
    }

    /**
     * Get connection from the connection pool facade
     */
    private Connection getConnectionFromPool(String dsName, boolean readOnly) throws SQLException {
        if (readOnly) {
            // append _ro to the ds name and use this datasource for retrieving the connection
            String dsNameRo = dsName + READ_ONLY_SUFFIX;
            try {
                // Any failure on the read-only datasource falls back to the writable one, e.g.
                // "x_ro" then "x"; if that also fails, its SQLException propagates.
                return ConnectionPoolWrapper.getConnection(dsNameRo);
            } catch (Exception e) {
                LOG.error("Unable to get connection from dsNameRo={}. Fallback to dsName{}", dsNameRo, dsName, e);
                return ConnectionPoolWrapper.getConnection(dsName);
            }
        } else {
            // get a normal connection for writing
            return ConnectionPoolWrapper.getConnection(dsName);
        }
    }

    /**
     * Sets the ApplicationName client info property for a given connection
     */
    private void setClientInfo(Connection connection, String clientInfo) {
        try {
            // Make sure that clientInfo is not null
            clientInfo = StringUtils.defaultIfBlank(clientInfo, "").trim();
            clientInfo += StringUtils.isBlank(clientInfo) ? "" : " - ";

            // always append thread name
            clientInfo += Thread.currentThread().getName();
            // Cut to at most 63 characters before being passed to the driver.
            clientInfo = StringUtils.substring(clientInfo, 0, 63);
            connection.setClientInfo(CLIENT_INFO_APPLICATION_NAME, clientInfo);
        } catch (Exception ex) {
            // Failure is only logged, so the connection is still returned without the name set.
            LOG.error("Connection.setClientInfo failed! isConnectionNull={}, clientInfo={}", (null == connection), // don't log the entire connection object
                    clientInfo, ex);
        }
    }

    /**
     * Get connection from datasource
     *
     * @param dsName
     * @param readOnly Returns the readonly database connection if possible
     * @param clientInfo The information set as ApplicationName on the connection. May be null
     * @return the connection object
     * @throws NamingException
     * @throws SQLException
     */
    public Connection getConnection(String dsName, boolean readOnly, String clientInfo) throws NamingException, SQLException {
        // Checked before any lookup, so a null name fails here instead of becoming a lookup of
        // "null" or "null_ro".
        Objects.requireNonNull(dsName, "dsName");

        Connection connection;

        // readOnly only affects the pool path; under JBoss the plain dsName is always looked up.
        if (this.isJbossEnvironment()) {
            connection = getConnectionFromJboss(dsName);
        } else {
            connection = getConnectionFromPool(dsName, readOnly);
        }

        // Every connection handed out is registered with the tracer under its dsName; the
        // closeQuietly and rollbackAndCloseQuietly methods here deregister it.
        setClientInfo(connection, clientInfo);
        ConnectionTracer.getInstance().add(dsName, connection);

        return connection;
    }

    public Connection getConnection(String dsName) throws NamingException, SQLException {
        return getConnection(dsName, false, null);
    }

    @Deprecated
    public Connection getConnection(String dsName, boolean readOnly) throws NamingException, SQLException {
        return getConnection(dsName, readOnly, null);
    }

    public Connection getConnection(String dsName, String clientInfo) throws NamingException, SQLException {
        return getConnection(dsName, false, clientInfo);
    }

    public Connection getConnection(DatasourceDefinition datasourceDefinition) throws NamingException, SQLException {
        return getConnection(datasourceDefinition.getDsName(), false, null);
    }

    @Deprecated
    public Connection getConnection(DatasourceDefinition datasourceDefinition, boolean readOnly) throws NamingException, SQLException {
        return getConnection(datasourceDefinition.getDsName(), readOnly, null);
    }

    public Connection getConnection(DatasourceDefinition datasourceDefinition, String clientInfo) throws NamingException, SQLException {
        return getConnection(datasourceDefinition.getDsName(), false, clientInfo);
    }

    @Deprecated
    public Connection getConnection(DatasourceDefinition datasourceDefinition, boolean readOnly, String clientInfo) throws NamingException, SQLException {
        return getConnection(datasourceDefinition.getDsName(), readOnly, clientInfo);
    }

    /**
     * Close ResultSet only
     *
     * @param rs - the ResultSet to close.
     */
    @Deprecated
    public void closeQuietly(final ResultSet rs) {
        closeQuietly(null, null, rs);
    }

    /**
     * Close Connection only
     *
     * @param con - the Connection to close.
     */
    @Deprecated
    public void closeQuietly(final Connection con) {
        closeQuietly(con, null, null);
    }

    /**
     * Close Statement only
     *
     * @param stmt - the Statement to close.
     */
    @Deprecated
    public void closeQuietly(final Statement stmt) {
        closeQuietly(null, stmt, null);
    }

    /**
     * Close statement and result set
     *
     * @param stmt - the Statement to close.
     * @param rs   - the ResultSet to close.
     */
    @Deprecated
    public void closeQuietly(final Statement stmt, final ResultSet rs) {
        closeQuietly(null, stmt, rs);
    }

    /**
     * Close connection and statement
     */
    @Deprecated
    public void closeQuietly(final Connection con, final Statement stmt) {
        closeQuietly(con, stmt, null);
    }

    /**
     * Close Connection, Statement and ResultSet quietly and remove the connection from the tracer
     */
    @Deprecated
    public void closeQuietly(final Connection con, final Statement stmt, final ResultSet rs) {
        // Closes rs, then stmt, then con, ignoring errors; the tracer removal runs afterwards,
        // even when con is null.
        DbUtils.closeQuietly(con, stmt, rs);
        ConnectionTracer.getInstance().remove(con);
    }

    /**
     * Rollback any changes made on the given connection, close it quietly and remove it from the tracer
     */
    @Deprecated
    public void rollbackAndCloseQuietly(Connection con) {
        // Uncommitted work is rolled back before the connection is closed.
        DbUtils.rollbackAndCloseQuietly(con);
        ConnectionTracer.getInstance().remove(con);
    }

    /**
     * Logs a batch update failure together with its next exception, if there is one
     *
     * @param customMessage specific message to prepend to log
     * @param buex the thrown exception
     * @param log your logger to write to
     * @return buex to support re-throw
     */
    public static BatchUpdateException handleBatchUpdateException(String customMessage, BatchUpdateException buex, Logger log) {
        SQLException sqlEx = buex.getNextException();
        // When the driver chained a next exception, that one is logged as the throwable instead of
        // buex; SQLState and ErrorCode still come from buex.
        log.error("{}! SQLState={}, ErrorCode={}", customMessage, buex.getSQLState(), buex.getErrorCode(), sqlEx == null ? buex : sqlEx);
        return buex;
    }
}
