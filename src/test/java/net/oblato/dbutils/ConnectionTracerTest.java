/*
 * Drives the connection tracer through DbHelper and directly. The first test opens and closes
 * pooled connections on the "config" datasource and reads the captured log to see when the tracer
 * reports more live connections than the limit of 2. The second test calls add and remove from
 * eight threads, each with its own datasource name. Through Future.get, any exception in those
 * threads fails the test.
 */
package net.oblato.dbutils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.oblato.dbutils.trace.ConnectionTracer;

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
        // Closing first removed it from the tracer, so second and third make two live connections.
        // That is at the limit, which is not an overflow.
        Connection third = helper.getConnection("config");
        assertFalse(log.toString().contains("Connection overflow"), log.toString());

        // Four opened minus one closed leaves three traced connections, one over the limit, so the
        // overflow line reports a count of 3.
        Connection fourth = helper.getConnection("config");
        assertTrue(log.toString().contains("INFO Connection overflow for dsName=config, currentConnectionsCount=3"), log.toString());

        // Waits past the 1000 ms stale time, so second and third count as stale. Fifth and sixth
        // can then open without an overflow only if stale entries are no longer counted.
        Thread.sleep(1100);
        helper.closeQuietly(fourth);
        // Empties the captured text so that the earlier overflow line cannot affect the next
        // assertion.
        log.getBuffer().setLength(0);
        Connection fifth = helper.getConnection("config");
        Connection sixth = helper.getConnection("config");
        assertFalse(log.toString().contains("Connection overflow"), log.toString());
        helper.closeQuietly(second);
        helper.closeQuietly(third);
        helper.closeQuietly(fifth);
        helper.closeQuietly(sixth);
    }

    @Test
    void addAndRemoveFromSeveralThreadsAtOnce() throws Exception {
        ConnectionTracer tracer = ConnectionTracer.getInstance();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            String dsName = "threads" + t;
            runs.add(pool.submit(() -> {
                for (int i = 0; i < 20000; i++) {
                    // A bare connection that only the tracer's maps touch: equal to itself alone.
                    Connection con = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                                switch (method.getName()) {
                                    case "equals": return proxy == args[0];
                                    case "hashCode": return System.identityHashCode(proxy);
                                    default: return "con";
                                }
                            });
                    tracer.add(dsName, con);
                    tracer.remove(con);
                }
                return null;
            }));
        }
        pool.shutdown();
        for (Future<?> run : runs) {
            // get rethrows, wrapped, any exception a worker threw, and waits until every worker
            // has finished.
            run.get();
        }
    }
}
