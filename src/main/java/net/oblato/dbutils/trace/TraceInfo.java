package net.oblato.dbutils.trace;

import java.sql.Connection;

import net.oblato.dbutils.Configuration;

/**
 * The tracer information object class
 */
public class TraceInfo {

    private Connection connection;
    private long creationTime;

    public TraceInfo(Connection connection) {
        this.connection = connection;
        // Milliseconds, matching the clock read in isStale.
        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Get if this connection is staled
     * @return true if staled connection
     */
    public boolean isStale() {
        long staleTime = Configuration.getInstance().getLong(Configuration.Entry.TRACER_STALE_TIME);
        long lifetime = System.currentTimeMillis() - creationTime;
        // Strictly greater, in milliseconds: with a stale time of 60000, an entry becomes stale
        // 60001 ms after creation.
        return lifetime > staleTime;
    }

    public Connection getConnection() {
        return connection;
    }
}
