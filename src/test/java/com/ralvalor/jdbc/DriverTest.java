package com.ralvalor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The driver against MariaDB's database testdb, with a database API of the test's own whose
 * answers depend on the URL's query, since the query is part of the name that the driver caches.
 */
public class DriverTest {

    static HttpServer api;
    /**
     * Maps a URL query string to the answers still to be served for it. The map is concurrent
     * because the HTTP server's threads read it while the tests write it.
     */
    static final Map<String, LinkedList<String>> answers = new ConcurrentHashMap<String, LinkedList<String>>();

    @BeforeClass
    public static void startApi() throws Exception {
        // Port 0 lets the system pick a free port, and the loopback address keeps the server off
        // the network.
        api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/api/db/getDatabaseConnectInfoList/testdb", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // the last answer of a query repeats
                LinkedList<String> queue = answers.get(exchange.getRequestURI().getQuery());
                // With two answers queued, the first request removes the first one and later
                // requests keep getting the second. A query with no registered answers has no
                // queue here.
                String answer = queue.size() > 1 ? queue.poll() : queue.peek();
                byte[] body = answer.getBytes("UTF-8");
                // An answer starting with "<" is served as XML with status 200. Any other answer
                // is parsed as the status code and also sent as the body, so "500" gives status
                // 500 with body "500".
                exchange.sendResponseHeaders(answer.startsWith("<") ? 200 : Integer.parseInt(answer), body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        api.start();
        // Set after start because the port is known only then. The field is static, so the setting
        // applies to every Driver in this JVM.
        Driver.getDatabaseConnectInfoBaseURL = "http://127.0.0.1:" + api.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopApi() {
        api.stop(0);
    }

    /**
     * Replaces any queue already registered for the same query.
     */
    static void answer(String query, String... answers) {
        LinkedList<String> queue = new LinkedList<String>();
        for (String answer : answers) {
            queue.add(answer);
        }
        DriverTest.answers.put(query, queue);
    }

    /** The API's XML for servers given as ADDRESS:PORT:TYPE. */
    static String servers(String... servers) {
        StringBuilder xml = new StringBuilder("<getDatabaseConnectInfoListResult>");
        for (String server : servers) {
            String[] s = server.split(":");
            xml.append("<databaseConnectInfo><address>" + s[0] + "</address><port>" + s[1] + "</port><type>" + s[2]
                    + "</type></databaseConnectInfo>");
        }
        return xml.append("</getDatabaseConnectInfoListResult>").toString();
    }

    static Connection connect(String query, String user) throws SQLException {
        // The caller's user name is passed as the password too.
        return DriverManager.getConnection("jdbc:stax://testdb?" + query, user, user);
    }

    @Test
    public void logicalNameResolvesToAWorkingConnection() throws Exception {
        answer("useSSL=false", servers("127.0.0.1:3306:master"));
        Connection conn = DriverManager.getConnection("jdbc:stax://testdb?useSSL=false", "stax", "stax");
        try {
            assertTrue(conn.createStatement().executeQuery("SELECT 1").next());
        } finally {
            conn.close();
        }
    }

    @Test
    public void urlParametersOverrideTheCallersAndMastersComeBeforeSlaves() throws Exception {
        String query = "useSSL=false&user=stax&password=stax";
        answer(query, servers("127.0.0.1:1:slave", "127.0.0.1:2:backup", "127.0.0.1:3306:master"));
        // The caller's "wrong" credentials would fail, so the connection only succeeds if user and
        // password from the URL take precedence.
        connect(query, "wrong").close();
        Field cache = Driver.class.getDeclaredField("dburlTable");
        cache.setAccessible(true);
        // Reads the driver's private static cache through reflection. Its key is "testdb?" plus
        // the query. The value lists the master at 3306 before the slave at port 1, drops the
        // backup server and keeps the original query.
        assertEquals("jdbc:mysql://127.0.0.1:3306,127.0.0.1:1/testdb?" + query, ((Map) cache.get(null)).get("testdb?" + query));
    }

    @Test
    public void aStaleAddressIsRetriedWithAFreshLookup() throws Exception {
        String query = "useSSL=false&autoReconnect=false";
        // The first lookup names a master on port 1, and only the second names the working server
        // at 3306.
        answer(query, servers("127.0.0.1:1:master"), servers("127.0.0.1:3306:master"));
        connect(query, "stax").close();
        // One answer left means the second lookup consumed the first answer, so the driver looked
        // the name up again after the failed attempt.
        assertEquals(1, answers.get(query).size());
    }

    @Test
    public void replicationModeUsesTheReplicationDriver() throws Exception {
        String query = "useSSL=false&useReplicationMode=true";
        answer(query, servers("127.0.0.1:3306:master", "127.0.0.1:3306:slave"));
        Connection conn = connect(query, "stax");
        try {
            // Passing the class name as the message shows the actual connection class if the check
            // fails.
            assertTrue(conn.getClass().getName(), Class.forName("com.mysql.jdbc.ReplicationConnection").isInstance(conn));
        } finally {
            conn.close();
        }
    }

    @Test
    public void apiErrorsFailTheConnection() throws Exception {
        answer("e=500", "500");
        answer("e=404", "404");
        try {
            connect("e=500", "stax");
            throw new AssertionError("connected");
        } catch (SQLException e) {
            // A 500 from the API gives this fixed message naming the database and query.
            assertEquals("cannot access Stax database: testdb?e=500", e.getMessage());
        }
        try {
            connect("e=404", "stax");
            throw new AssertionError("connected");
        } catch (SQLException e) {
            // A 404 produces a different message that carries the status.
            assertTrue(e.getMessage(), e.getMessage().contains("status=404"));
        }
    }

    @Test
    public void otherUrlsAreLeftToOtherDrivers() throws Exception {
        // Under the JDBC Driver contract, returning null for a URL the driver does not accept lets
        // DriverManager try other drivers.
        assertNull(new Driver().connect("jdbc:mysql://127.0.0.1:3306/testdb", new Properties()));
    }
}
