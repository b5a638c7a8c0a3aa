/*
 * Loads a properties file, builds an embedded Tomcat that serves one web application at the root
 * context, and puts the server's valves in front of it. start runs in a fixed order: it reads the
 * settings, points Driver at the database API, and configures the port and optional address. It
 * then initializes Tomcat so the connector's MBeans exist before the stats valve looks them up,
 * adds the application, its listeners and the valves, and starts. The AppServer instance is the
 * configuration handed to the valves, and its getters read the loaded properties on every call.
 */
package com.ralvalor.appserver;

import com.ralvalor.jdbc.Driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Timer;

import net.renrivel.appserver.admin.StaxApplicationQueryValve;
import net.renrivel.appserver.admin.jmx.JMXValve;
import net.renrivel.appserver.webapp.FirstServletContextListener;
import net.renrivel.appserver.webapp.LoggingContext;
import net.renrivel.appserver.webapp.PrivateApplicationValve;
import net.renrivel.appserver.webapp.RequestMonitorValve;
import net.renrivel.appserver.webapp.RequestSetupValve;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Pipeline;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts embedded Tomcat 7 with one web application as the root context and the server's valves
 * in front of it. Run with the path of a properties file; the README lists the properties.
 */
public class AppServer implements IAppServerConfiguration {

    /**
     * Filled once by start and only read afterwards.
     */
    private final Properties props;

    AppServer(Properties props) {
        this.props = props;
    }

    /**
     * Properties.getProperty gives null when the key is absent, which the interface documents as
     * no callback server.
     */
    public String getServerCallbackUrl() {
        return props.getProperty("serverCallbackUrl");
    }

    public String getServerCallbackAuthToken() {
        return props.getProperty("serverCallbackAuthToken");
    }

    /**
     * Falls back to 60 seconds when the key is absent; a value that is not a whole number throws
     * NumberFormatException on every call.
     */
    public int getStatusInterval() {
        return Integer.parseInt(props.getProperty("statusInterval", "60"));
    }

    /**
     * args[0] must be the properties path; await blocks the main thread until the server is told
     * to shut down.
     */
    public static void main(String[] args) throws Exception {
        start(args[0]).getServer().await();
    }

    /**
     * Returns the started Tomcat so that main can wait on it and a test can stop it.
     */
    static Tomcat start(String propertiesFile) throws Exception {
        Properties props = new Properties();
        // The finally block closes the stream even when load fails.
        InputStream in = new FileInputStream(propertiesFile);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        AppServer config = new AppServer(props);
        // Set before the application starts, so any database lookup made through Driver goes to
        // this URL.
        Driver.getDatabaseConnectInfoBaseURL = props.getProperty("databaseApiUrl");

        // port is required: when it is missing, Integer.parseInt(null) throws
        // NumberFormatException before anything starts.
        int port = Integer.parseInt(props.getProperty("port"));
        Tomcat tomcat = new Tomcat();
        // A fresh temporary base directory on each start keeps separate runs from sharing work
        // files.
        tomcat.setBaseDir(Files.createTempDirectory("appserver").toString());
        tomcat.setPort(port);
        if (props.getProperty("address") != null) {
            // Binding to one address puts the address into the connector's request processor MBean
            // name, which the stats lookup matches with a wildcard.
            tomcat.getConnector().setProperty("address", props.getProperty("address"));
        }
        // Turns on JNDI, so that resources declared for the context, such as a data source, can be
        // looked up by the application.
        tomcat.enableNaming();
        // Called for its effect of creating the default host and engine, so the init below covers
        // them.
        tomcat.getHost();
        // registers the connector's MBeans, which the stats query reads
        tomcat.init();

        // The empty path makes this the root context, and the directory is resolved to an absolute
        // path.
        final Context context = tomcat.addWebapp("", new File(props.getProperty("webapp")).getAbsolutePath());
        // Tomcat drops this listener when the context stops, so each start, a reload's too, adds it
        context.addLifecycleListener(new LifecycleListener() {
            public void lifecycleEvent(LifecycleEvent event) {
                // Reacting only to BEFORE_START puts the listener in place before the
                // application's own listeners are created.
                if (Lifecycle.BEFORE_START_EVENT.equals(event.getType())) {
                    context.addApplicationListener(FirstServletContextListener.class.getName());
                }
            }
        });
        context.addContainerListener(new LoggingContext(props.getProperty("logBaseUrl"),
                props.getProperty("logLicense"), props.getProperty("logSourceName")));

        // the /_stax valves stand before the monitor and the login
        Pipeline pipeline = context.getPipeline();
        pipeline.addValve(new RequestSetupValve(config));
        pipeline.addValve(new JMXValve(props.getProperty("jmxAuthToken")));
        // The timer thread is a daemon, so it never keeps the JVM alive; the port lets the valve
        // find this connector's MBean.
        pipeline.addValve(new StaxApplicationQueryValve(config, port, new Timer("stats", true)));
        pipeline.addValve(new RequestMonitorValve(config));
        // Boolean.parseBoolean gives false for a missing key and true only for "true" in any case,
        // so the login valve is optional and runs last.
        if (Boolean.parseBoolean(props.getProperty("privateApplication"))) {
            pipeline.addValve(new PrivateApplicationValve(config));
        }
        tomcat.start();
        return tomcat;
    }
}
