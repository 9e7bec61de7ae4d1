/*
 * Stand-in for the maker's pool library (net.oblato.connectionpool), which no registry serves.
 * Only the members that dbutils calls; a deployment brings the real library instead.
 */
package net.oblato.connectionpool;

/**
 * Thrown when the pool cannot hand out a connection for a datasource
 */
public class ConnectionPoolException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionPoolException(String message, Throwable cause) {
        super(message, cause);
    }
}
