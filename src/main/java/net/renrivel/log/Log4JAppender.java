/*
 * Passes each log4j event's level, logger name and rendered message to StaxLogging, so it needs no
 * layout and has nothing to close.
 */
package net.renrivel.log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Hands each log4j 1.2 event to StaxLogging.
 */
public class Log4JAppender extends AppenderSkeleton {

    protected void append(LoggingEvent event) {
        StaxLogging.log(String.valueOf(event.getLevel()), event.getLoggerName(), event.getRenderedMessage());
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return false;
    }
}
