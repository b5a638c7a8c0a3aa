package net.renrivel.log;

import org.apache.log4j.Logger;

/**
 * Attaches a Log4JAppender to the root logger of the log4j 1.2 that links to this class.
 */
public class Log4JDriver {

    public Log4JDriver() {
        Logger.getRootLogger().addAppender(new Log4JAppender());
    }
}
