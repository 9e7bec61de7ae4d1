/*
 * Reads tracer settings from the classpath resource dbutils.properties through one shared
 * instance. Each getInstance call reloads the file once at least RELOAD_INTERVAL milliseconds have
 * passed since the last load. Callers ask get, getBoolean or getLong for an Entry, which falls
 * back to the entry's default when the key is absent.
 */
package net.oblato.dbutils;

import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Configuration {

    private static final long RELOAD_INTERVAL = 30000; // 30 seconds

    private static final Logger LOG = LogManager.getLogger(Configuration.class);
    private static final Configuration INSTANCE = new Configuration();

    private volatile Properties props = new Properties();

    /**
     * Time of the last load in epoch milliseconds; -1 means never loaded, so the first init always
     * reads the file.
     */
    private long initTime = -1;

    private Configuration() {
        init();
    }

    public static Configuration getInstance() {
        INSTANCE.init();
        return INSTANCE;
    }

    private void init() {
        long time = System.currentTimeMillis();
        // Skips reloading within the interval: after a load at time 1000, calls before 31000
        // return here and keep the current map.
        if (initTime > 0 && initTime + RELOAD_INTERVAL > time) {
            return;
        }
        // Loaded into a new map that replaces the old one only afterwards, so readers never see it
        // half filled; when the resource is missing or unreadable the new map stays empty and every
        // get falls back to the entry default.
        Properties loaded = new Properties();
        try (InputStream is = getClass().getResourceAsStream("/dbutils.properties")) {
            loaded.load(is);
        } catch (Exception e) {
            LOG.debug("No dbutils.properties file found in resources - {}", e);
        }
        props = loaded;
        initTime = time;
    }

    public String get(Entry entry) {
        return props.getProperty(entry.getKey(), entry.getDefaultValue());
    }

    public boolean getBoolean(Entry entry) {
        // Only a value equal to true, ignoring case, gives true; anything else, including a
        // misspelling, gives false.
        return Boolean.valueOf(get(entry));
    }

    public long getLong(Entry entry) {
        // A value that is not a decimal long throws NumberFormatException to the caller.
        return Long.valueOf(get(entry));
    }

    public enum Entry {
        TRACER_ENABLED("tracer.enabled", "false"),
        TRACER_STALE_TIME("tracer.stale.time", "300000"),
        TRACER_MAX_CONNECTIONS("tracer.max.connections", "20");

        private final String key;
        private final String defaultValue;

        Entry(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String getKey() {
            return key;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

}
