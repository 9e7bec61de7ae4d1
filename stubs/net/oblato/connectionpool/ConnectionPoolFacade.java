/*
 * Stand-in for the maker's pool library (net.oblato.connectionpool), which no registry serves.
 * Only the members that dbutils calls; it pools for real by handing on to commons-dbcp2, one
 * BasicDataSource per datasource name, set up from the classpath resource /connectionpool.properties
 * (<dsName>.url, <dsName>.username, <dsName>.password). A deployment brings the real library instead.
 */
package net.oblato.connectionpool;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Hands out pooled connections for named datasources
 */
public class ConnectionPoolFacade {

    private static final ConnectionPoolFacade INSTANCE = new ConnectionPoolFacade();

    private final Map<String, BasicDataSource> pools = new HashMap<>();

    /** Read once, on the first lookup, so that a missing read-only datasource costs no file read. */
    private Properties props;

    private ConnectionPoolFacade() {
    }

    public static ConnectionPoolFacade getInstance() {
        return INSTANCE;
    }

    /**
     * Get a pooled connection for the given datasource
     *
     * @param dsName name of the datasource in connectionpool.properties
     * @return the connection; closing it returns it to the pool
     * @throws ConnectionPoolException when the datasource has no url or cannot be connected to
     */
    public Connection getConnection(String dsName) throws ConnectionPoolException {
        try {
            return getPool(dsName).getConnection();
        } catch (SQLException e) {
            throw new ConnectionPoolException("Unable to connect to datasource " + dsName, e);
        }
    }

    private synchronized BasicDataSource getPool(String dsName) throws ConnectionPoolException {
        BasicDataSource pool = pools.get(dsName);
        if (pool == null) {
            if (props == null) {
                Properties loaded = new Properties();
                try (InputStream is = getClass().getResourceAsStream("/connectionpool.properties")) {
                    if (is != null) {
                        loaded.load(is);
                    }
                } catch (IOException e) {
                    throw new ConnectionPoolException("Unable to read connectionpool.properties", e);
                }
                props = loaded;
            }
            String url = props.getProperty(dsName + ".url");
            if (url == null) {
                throw new ConnectionPoolException("No url configured for datasource " + dsName, null);
            }
            pool = new BasicDataSource();
            pool.setUrl(url);
            pool.setUsername(props.getProperty(dsName + ".username"));
            pool.setPassword(props.getProperty(dsName + ".password"));
            pools.put(dsName, pool);
        }
        return pool;
    }
}
