/*
 * Sends log records through StaxLogging to a local HTTP endpoint and compares the form bodies it
 * receives. Records logged after stop are expected to be dropped. A second test logs to a closed
 * local port and only expects no exception.
 */
package net.renrivel.log;

import static org.junit.Assert.assertEquals;

import com.ralvalor.appserver.utils.StreamHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class StaxLoggingTest {

    @Test
    public void stopSendsWhatIsPendingAndEndsForwarding() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<String>();
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/log", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Stores each request body as text and answers 200 with no body (length -1).
                received.add(new String(StreamHelper.readAll(exchange.getRequestBody()), "UTF-8"));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        service.start();
        try {
            // The key is sent as license and the app name as source in every record.
            StaxLogging.init("http://127.0.0.1:" + service.getAddress().getPort() + "/log", "key", "app");
            StaxLogging.loadLogDriver(Object.class);
            StaxLogging.log("INFO", "a.b", "one");
            // Form encoding turns the spaces into "+" and "&" into "%26", so the message cannot
            // split the body.
            StaxLogging.log("WARN", "a.b", "two & three");
            StaxLogging.stop();
            StaxLogging.log("INFO", "a.b", "after stop");
            // The 300 ms wait gives any record sent after stop time to arrive. Only the two
            // earlier records are expected, so "after stop" must never be sent.
            Thread.sleep(300);
            assertEquals("[license=key&source=app&level=INFO&logger=a.b&message=one, "
                    + "license=key&source=app&level=WARN&logger=a.b&message=two+%26+three]", received.toString());
        } finally {
            service.stop(0);
        }
    }

    @Test
    public void anUnreachableServiceNeverThrows() {
        // StaxLogging's state is static, so init here points it at a different URL than the
        // previous test used.
        StaxLogging.init("http://127.0.0.1:1/log", "key", "app");
        StaxLogging.loadLogDriver(Object.class);
        StaxLogging.log("INFO", "a.b", "lost");
        StaxLogging.stop();
    }
}
