package net.oblato.dbutils.trace;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.oblato.dbutils.Configuration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Connection tracer to log information about db connections
 */
public class ConnectionTracer {

    private static final Logger LOG = LogManager.getLogger(ConnectionTracer.class);
    private static final ConnectionTracer INSTANCE = new ConnectionTracer();
    /**
     * Outer key is the datasource name, inner key the connection; a connection added under two
     * names is tracked under both.
     */
    private static final Map<String, Map<Connection, TraceInfo>> infos = new HashMap<>();

    private ConnectionTracer() {
    }

    public static ConnectionTracer getInstance() {
        return INSTANCE;
    }

    private static boolean isTracerDisabled() {
        return !Configuration.getInstance().getBoolean(Configuration.Entry.TRACER_ENABLED);
    }

    /**
     * Add a new connection to trace
     *
     * @param dsName, identifying name of the original source
     * @param con     the jdbc connection
     */
    public synchronized void add(String dsName, Connection con) {
        // The enabled flag is read on every call, so while disabled nothing is recorded and later
        // removals find nothing.
        if (isTracerDisabled()) {
            return;
        }
        LOG.debug("Adding new connection: {}; datasource: {}", con, dsName);
        TraceInfo traceInfo = new TraceInfo(con);

        // Re-adding the same connection for one datasource replaces its entry and restarts its
        // stale clock.
        if (infos.containsKey(dsName)) {
            infos.get(dsName).put(con, traceInfo);
        } else {
            Map<Connection, TraceInfo> traceInfos = new HashMap<>();
            traceInfos.put(con, traceInfo);
            infos.put(dsName, traceInfos);
        }

        //log message if there are more connections for one datasource than defined in properties
        logConnectionOverflow(dsName);
    }

    /**
     * Remove a connection from the trace manager
     *
     * @param con the db connection to remove
     */
    public synchronized void remove(Connection con) {
        if (isTracerDisabled()) {
            return;
        }
        // Emptied per-datasource maps are kept; countConnections then reports 0 for them.
        for (Map<Connection, TraceInfo> value : infos.values()) {
            if (value.containsKey(con)) {
                LOG.debug("Removing connection: {}", con);
                value.remove(con);
            }
        }
        //remove stale connections here as well
        removeStaleConnections();
    }

    /**
     * Removes all stale connections.
     */
    private void removeStaleConnections() {
        if (isTracerDisabled()) {
            return;
        }
        for (Map<Connection, TraceInfo> value : infos.values()) {
            final Iterator<Map.Entry<Connection, TraceInfo>> iter = value.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Connection, TraceInfo> entry = iter.next();
                TraceInfo info = entry.getValue();
                if (info.isStale()) {
                    LOG.debug("Removing stale connection: {}", info.getConnection());
                    // Removal goes through the iterator to avoid a
                    // ConcurrentModificationException.
                    iter.remove();
                }
            }
        }
    }

    private void logConnectionOverflow(String dsName) {
        long max = Configuration.getInstance().getLong(Configuration.Entry.TRACER_MAX_CONNECTIONS);
        final long current = countConnections(dsName);
        // Strictly greater: with a maximum of 10, the 11th connection is the first logged.
        if (current > max) {
            LOG.info("Connection overflow for dsName={}, currentConnectionsCount={}, ConfigurationEntryTracerMaxConnections={}", dsName, current, max);
        }
    }

    /**
     * Returns the number of connections for a specific datasource.
     *
     * @param dsName datasource name
     * @return the number of connections for this datasource
     */
    private long countConnections(String dsName) {
        if (!infos.containsKey(dsName)) {
            return 0L;
        }
        return infos.get(dsName).size();
    }
}
