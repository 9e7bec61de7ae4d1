package net.oblato.dbutils;

import java.sql.Connection;
import java.sql.SQLException;

import net.oblato.connectionpool.ConnectionPoolException;
import net.oblato.connectionpool.ConnectionPoolFacade;

public class ConnectionPoolWrapper {

    /**
     * Get a connection from the connection pool facade, wrapping pool errors in an SQLException
     */
    public static Connection getConnection(String dsName) throws SQLException {
        try {
            return ConnectionPoolFacade.getInstance().getConnection(dsName);
        } catch (ConnectionPoolException e) {
            // Callers only declare SQLException, so pool failures are rethrown wrapped, with the
            // original as cause.
            throw new SQLException(e);
        }
    }
}
