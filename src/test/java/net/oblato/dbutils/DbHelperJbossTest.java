/*
 * Checks that DbHelper, once it sees a JBoss config directory, fetches the datasource from JNDI
 * under java:jboss/datasources/ plus the name, here "billing". An in-memory JNDI context holds a
 * PostgreSQL datasource bound to the root database.
 */
package net.oblato.dbutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Runs in a JVM of its own: DbHelper caches its JBoss check. simple-jndi's in-memory context does
 * the JBoss host's part.
 */
class DbHelperJbossTest {

    @Test
    void looksUpDatasourceInJndi() throws Exception {
        // This must be set before DbHelper makes its first check, because the check's result is
        // cached for the JVM.
        System.setProperty("jboss.server.config.dir", "/tmp");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        // Shared mode lets the InitialContext that DbHelper creates see the binding made here.
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl("jdbc:postgresql://localhost:5432/root");
        ds.setUser("postgres");
        InitialContext ctx = new InitialContext();
        ctx.bind("java:jboss/datasources/billing", ds);

        try (Connection con = new DbHelper().getConnection("billing", true, "jboss");
                ResultSet rs = con.createStatement().executeQuery("select current_database()")) {
            rs.next();
            assertEquals("root", rs.getString(1));
        }
    }
}
