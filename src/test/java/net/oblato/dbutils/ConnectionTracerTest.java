package net.oblato.dbutils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * With the test dbutils.properties: tracer enabled, at most 2 connections, stale after 1000 ms.
 */
class ConnectionTracerTest {

    @Test
    void logsOverflowAndForgetsRemovedAndStaleConnections() throws Exception {
        DbHelper helper = new DbHelper();
        StringWriter log = LogCapture.start();
        Connection first = helper.getConnection("config");
        Connection second = helper.getConnection("config");
        helper.closeQuietly(first);
        Connection third = helper.getConnection("config");
        assertFalse(log.toString().contains("Connection overflow"), log.toString());

        Connection fourth = helper.getConnection("config");
        assertTrue(log.toString().contains("INFO Connection overflow for dsName=config, currentConnectionsCount=3"), log.toString());

        Thread.sleep(1100);
        helper.closeQuietly(fourth);
        log.getBuffer().setLength(0);
        Connection fifth = helper.getConnection("config");
        Connection sixth = helper.getConnection("config");
        assertFalse(log.toString().contains("Connection overflow"), log.toString());
        helper.closeQuietly(second);
        helper.closeQuietly(third);
        helper.closeQuietly(fifth);
        helper.closeQuietly(sixth);
    }
}
