/*
 * Checks that the Configuration singleton reads the test properties file and returns the tracer
 * flag as a boolean, the connection limit as a long and the stale time as text.
 */
package net.oblato.dbutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

    @Test
    void readsSettingsFromClasspathFile() {
        Configuration config = Configuration.getInstance();
        assertTrue(config.getBoolean(Configuration.Entry.TRACER_ENABLED));
        assertEquals(2L, config.getLong(Configuration.Entry.TRACER_MAX_CONNECTIONS));
        assertEquals("1000", config.get(Configuration.Entry.TRACER_STALE_TIME));
    }
}
