/*
 * Adds a writer appender to the root logger of the current log4j context and returns its writer,
 * so tests can search the logged text.
 */
package net.oblato.dbutils;

import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Collects what is logged from now on, as "LEVEL message throwable" lines
 */
public final class LogCapture {

    private LogCapture() {
    }

    public static StringWriter start() {
        StringWriter out = new StringWriter();
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        PatternLayout layout = PatternLayout.newBuilder().withPattern("%p %m %ex%n").build();
        // Each call attaches a further appender named "capture", and earlier ones stay attached.
        Appender appender = WriterAppender.createAppender(layout, null, out, "capture", false, true);
        appender.start();
        ctx.getConfiguration().getRootLogger().addAppender(appender, null, null);
        // Pushes the changed configuration to existing loggers so they start sending events to the
        // new appender.
        ctx.updateLoggers();
        return out;
    }
}
