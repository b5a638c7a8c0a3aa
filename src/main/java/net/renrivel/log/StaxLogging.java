package net.renrivel.log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Forwards the log records that the loaded drivers hand it to the central log service. Each record
 * is a form POST to the service's base URL with the license key and the source name; records are
 * queued and sent by one background thread, so a failure to send never reaches the application.
 */
public class StaxLogging {

    private static final String END = "";

    private static String baseUrl;
    private static String license;
    private static String sourceName;
    private static BlockingQueue<String> pending;
    private static Thread sender;

    public static synchronized void init(String baseUrl, String license, String sourceName) {
        StaxLogging.baseUrl = baseUrl;
        StaxLogging.license = license;
        StaxLogging.sourceName = sourceName;
    }

    /**
     * Creates the driver, which attaches itself to its logging library, and starts forwarding.
     */
    public static synchronized void loadLogDriver(Class driverClass) {
        if (sender == null) {
            pending = new LinkedBlockingQueue<String>();
            final BlockingQueue<String> queue = pending;
            sender = new Thread("stax-logging") {
                public void run() {
                    try {
                        for (String record = queue.take(); record != END; record = queue.take()) {
                            send(record);
                        }
                    } catch (InterruptedException e) {
                        // ends forwarding
                    }
                }
            };
            sender.setDaemon(true);
            sender.start();
        }
        try {
            driverClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues one record; does nothing while forwarding is stopped.
     */
    public static void log(String level, String loggerName, String message) {
        BlockingQueue<String> queue = pending;
        if (queue != null) {
            try {
                queue.add("license=" + encode(license) + "&source=" + encode(sourceName) + "&level=" + encode(level)
                        + "&logger=" + encode(loggerName) + "&message=" + encode(message));
            } catch (Exception e) {
                // never thrown into the application
            }
        }
    }

    /**
     * Sends what is pending, then ends forwarding.
     */
    public static void stop() {
        Thread thread;
        synchronized (StaxLogging.class) {
            thread = sender;
            if (thread == null) {
                return;
            }
            pending.add(END);
            pending = null;
            sender = null;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String encode(String value) throws Exception {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private static void send(String record) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(record.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            System.err.println("log record not sent to " + baseUrl + ": " + e);
        }
    }
}
