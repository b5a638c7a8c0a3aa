/*
 * Tomcat container listener that ties StaxLogging to one web application's lifecycle. The
 * constructor initializes StaxLogging. On the context's start event it checks, through the
 * application's own class loader, whether log4j is present, and if so registers a log4j driver
 * class with StaxLogging. After the context is destroyed it stops StaxLogging. A flag lets each
 * start or destroy event act once per cycle.
 */
package net.renrivel.appserver.webapp;

import com.ralvalor.appserver.jmx.ApplicationObjectFactory;

import java.util.logging.Logger;

import net.renrivel.log.StaxLogging;

import org.apache.catalina.ContainerEvent;
import org.apache.catalina.ContainerListener;
import org.apache.catalina.core.StandardContext;

public class LoggingContext implements ContainerListener {
    private static Logger logger = Logger.getLogger(LoggingContext.class.getName());

    /**
     * True between a handled start event and the next handled destroy event, so
     * onBeforeContextInitialized and onAfterContextDestroyed strictly alternate even if events
     * repeat.
     */
    private boolean initialized = false;

    public LoggingContext(String baseUrl, String license, String sourceName) {
        StaxLogging.init(baseUrl, license, sourceName);
    }

    public void containerEvent(ContainerEvent evt) {
        // Every event's container is cast here, so this listener must only be attached to a
        // StandardContext or a ClassCastException follows.
        StandardContext context = (StandardContext) evt.getContainer();
        if (evt.getType().equals("beforeContextInitialized")) {
            if (!initialized) {
                initialized = true;
                onBeforeContextInitialized(context);
            }
        }
        else if (evt.getType().equals("beforeContextDestroyed")) {
        }
        else if (evt.getType().equals("afterContextDestroyed")) {
            if (initialized) {
                initialized = false;
                onAfterContextDestroyed(context);
            }
        }
    }

    private void onBeforeContextInitialized(StandardContext context) {
        // Using the application's loader means log4j counts as present only if that application
        // itself can load it.
        ClassLoader apploader = context.getLoader().getClassLoader();
        ApplicationObjectFactory objectFactory = new ApplicationObjectFactory(apploader);

        //
        // Log4j support (if log4j  library is available)
        //
        try {
            apploader.loadClass("org.apache.log4j.LogManager");
            objectFactory.loadApplicationClass("net.renrivel.log.Log4JAppender"); //<-- not actually used
            Class cls = objectFactory.loadApplicationClass("net.renrivel.log.Log4JDriver");
            StaxLogging.loadLogDriver(cls);
        } catch (ClassNotFoundException e) {
            // Reached when LogManager is absent: loadClass throws before any driver is loaded, so
            // StaxLogging keeps running without a log4j driver.
            logger.info("Log4J driver was not loaded");
        }
    }

    private void onAfterContextDestroyed(StandardContext context) {
        StaxLogging.stop();
    }
}
