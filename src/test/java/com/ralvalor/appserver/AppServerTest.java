/*
 * Integration tests that run AppServer against a platform stub started as its own Java process.
 * Before any test, start launches the stub and collects its output through a daemon thread into
 * stubLines, which awaitStub polls. It then builds a small web application in a temporary
 * directory and writes properties that point the callback, database API and log URLs at the stub.
 * Finally it starts the server and logs in once, keeping the cookie that app sends. The tests
 * speak HTTP through call, text, app and jmx, and check the stub's printed lines for effects
 * outside the server.
 */
package com.ralvalor.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.appserver.utils.StreamHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job: the server started from AppServer with the test web application, the stand-in
 * from stubs/ as its own process, MariaDB holding the database testdb.
 */
public class AppServerTest {

    /**
     * The header that carries the JMX token on every jmx and jmxPost call.
     */
    static final String JMX = "x-stax-auth";
    static Process stub;
    static int stubPort;
    /**
     * Copy-on-write because the reader thread appends while awaitStub iterates; each iteration
     * runs over a snapshot and never hits a concurrent change.
     */
    static final List<String> stubLines = new CopyOnWriteArrayList<String>();
    static Tomcat tomcat;
    static String base;
    /**
     * The name=value part of the login's Set-Cookie, which lets app pass the private-application
     * login.
     */
    static String cookie;

    @BeforeClass
    public static void start() throws Exception {
        stubPort = freePort();
        // Runs the stub source file directly with the current JDK's java launcher. The arguments
        // are the port, the callback token, one user:password pair and one database as
        // name=host:port:type. Merging stderr into stdout sends all of the stub's output to
        // stubLines.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PlatformStub.java",
                "" + stubPort, "cbtoken", "alice:secret", "testdb=127.0.0.1:3306:master").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
        // Reads the stub's output until the process closes it, and is a daemon so it never holds
        // the JVM open.
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        stubLines.add(line);
                    }
                } catch (IOException e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        // The server must not start before the stub listens, or its first callbacks would fail.
        awaitStub("listening");

        // The application gets only its descriptors, the test servlet's class file and a log4j jar
        // of its own.
        Path webapp = Files.createTempDirectory("webapp");
        copy(Paths.get("src/test/webapp/WEB-INF/web.xml"), webapp.resolve("WEB-INF/web.xml"));
        copy(Paths.get("src/test/webapp/META-INF/context.xml"), webapp.resolve("META-INF/context.xml"));
        copy(Paths.get(HelloServlet.class.getResource("HelloServlet.class").toURI()),
                webapp.resolve("WEB-INF/classes/com/ralvalor/appserver/HelloServlet.class"));
        // Takes the jar or directory that the test's own log4j class was loaded from and copies it
        // into WEB-INF/lib.
        copy(Paths.get(org.apache.log4j.Logger.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                webapp.resolve("WEB-INF/lib/log4j.jar"));

        int port = freePort();
        String stubUrl = "http://127.0.0.1:" + stubPort + "/";
        File props = File.createTempFile("appserver", ".properties");
        FileWriter writer = new FileWriter(props);
        // statusInterval=1 makes status reports come each second, which idleAndActiveAreReported
        // relies on; privateApplication=true installs the login valve.
        writer.write("port=" + port + "\naddress=127.0.0.1\nwebapp=" + webapp + "\nstatusInterval=1\n"
                + "privateApplication=true\njmxAuthToken=jmxtoken\nserverCallbackUrl=" + stubUrl + "callback\n"
                + "serverCallbackAuthToken=cbtoken\ndatabaseApiUrl=" + stubUrl + "\nlogBaseUrl=" + stubUrl + "log\n"
                + "logLicense=key\nlogSourceName=myapp\n");
        writer.close();
        tomcat = AppServer.start(props.getPath());
        base = "http://127.0.0.1:" + port;
        // A form POST with staxauth=1 and the stub's user logs in; the answer's first cookie is
        // kept.
        HttpURLConnection login = call("POST", "/", "staxauth=1&username=alice&password=secret");
        cookie = login.getHeaderField("Set-Cookie").split(";")[0];
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops the server before ending the stub process.
        tomcat.stop();
        stub.destroy();
    }

    /**
     * Asks the system for an unused loopback port by binding to port 0, then releases it so the
     * caller can bind to it.
     */
    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        return socket.getLocalPort();
    }

    static void copy(Path from, Path to) throws IOException {
        // Files.copy does not create missing parent directories, so they are created first.
        Files.createDirectories(to.getParent());
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Waits until the stand-in prints a line with the text, after the first skip lines. */
    static void awaitStub(String text, int skip) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, so it waits about ten seconds before failing with
        // everything the stub printed.
        for (int i = 0; i < 100; i++) {
            // Math.min keeps subList in range: with skip 5 and three lines it becomes subList(3,
            // 3), which is empty, so polling goes on.
            for (String line : stubLines.subList(Math.min(skip, stubLines.size()), stubLines.size())) {
                if (line.contains(text)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("stand-in did not print " + text + ": " + stubLines);
    }

    static void awaitStub(String text) throws InterruptedException {
        awaitStub(text, 0);
    }

    /** A request; headers come in name, value pairs, and a body makes it a form POST by default. */
    static HttpURLConnection call(String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so a test can read the 302 and its Location.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // headers is read two at a time and must have an even length, since an odd one ends past
        // the array.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // Only a body is written here; for a bodiless call the request goes out when the caller
        // first asks for the status or a stream.
        return c;
    }

    static String text(HttpURLConnection c) throws IOException {
        // For codes of 400 and up, getInputStream throws, so the error stream is read instead;
        // when that is null the text is empty.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(StreamHelper.readAll(in), "UTF-8");
    }

    /** A GET of the application, logged in. */
    static String app(String path) throws IOException {
        return text(call("GET", path, null, "Cookie", cookie));
    }

    static String jmx(String path) throws IOException {
        HttpURLConnection c = call("GET", "/_stax/jmx" + path, null, JMX, "jmxtoken");
        // Any status but 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return text(c);
    }

    static int jmxPost(String path, String json) throws IOException {
        // Gives back the status alone, since tests of writes and operations check only that.
        return call("POST", "/_stax/jmx" + path, json, JMX, "jmxtoken", "Content-Type", "application/json").getResponseCode();
    }

    @Test
    public void statusIsActive() throws Exception {
        // No cookie is sent: the /_stax paths answer ahead of the login valve.
        assertTrue(text(call("GET", "/_stax/status", null)).contains("<state>active</state>"));
    }

    @Test
    public void statsCountRequestsOfTheLastInterval() throws Exception {
        for (int i = 0; i < 10; i++) {
            app("/hello");
        }
        // the burst falls into at most two intervals, and at most three probes into one
        Pattern requests = Pattern.compile("<name>requests</name>\\s*<value>([0-9.]+)</value>");
        double most = 0;
        // With ten requests over at most two five-second intervals, one interval holds at least
        // five. Probes every 2.5 s catch each interval's value, and the loop stops once 5 is seen
        // or after six probes.
        for (int i = 0; i < 6 && most < 5; i++) {
            Thread.sleep(2500);
            Matcher m = requests.matcher(text(call("GET", "/_stax/stats", null)));
            assertTrue(m.find());
            most = Math.max(most, Double.parseDouble(m.group(1)));
        }
        assertTrue("requests over an interval: " + most, most >= 5);
        String json = text(call("GET", "/_stax/stats?format=json", null));
        // format=json switches the same result to JSON, whose root key is StatsResult.
        assertTrue(json, json.startsWith("{\"StatsResult\"") && json.contains("\"name\": \"timePerRequest\""));
    }

    @Test
    public void threadsListThisThreadInUtf8() throws Exception {
        String name = Thread.currentThread().getName();
        // A non-ASCII thread name makes the dump show whether it is written in UTF-8; the finally
        // block restores the name for later tests.
        Thread.currentThread().setName("Überwachung-ü");
        try {
            String xml = text(call("GET", "/_stax/threads", null));
            assertTrue(xml.contains("<name>Überwachung-ü</name>"));
            // The test thread is blocked in this call, so its stack names this class.
            assertTrue(xml.contains("<className>" + AppServerTest.class.getName() + "</className>"));
        } finally {
            Thread.currentThread().setName(name);
        }
    }

    @Test
    public void unknownAdminPathIsNotFoundAndOtherPathsReachTheApplication() throws Exception {
        // An unowned /_stax path ends at the admin valve with 404, while any other path reaches
        // the servlet, which echoes a missing name as null.
        assertEquals(404, call("GET", "/_stax/anything-else", null).getResponseCode());
        assertEquals("hello null\n", app("/anything-else"));
    }

    @Test
    public void mbeansListsEachMBeanOnceWithLinks() throws Exception {
        // q is an ObjectName pattern; the single Memory MBean must appear once, first linking to
        // its info and then to its attributes.
        JSONArray mbeans = new JSONObject(jmx("/mbeans?q=java.lang:type=Memory")).getJSONArray("mbeans");
        assertEquals(1, mbeans.length());
        JSONArray links = mbeans.getJSONObject(0).getJSONArray("links");
        assertEquals(base + "/_stax/jmx/mbean/java.lang:type=Memory:info", links.getJSONObject(0).getString("href"));
        assertEquals("attributes", links.getJSONObject(1).getString("rel"));
    }

    @Test
    public void mbeanInfoListsOperationsWithInvokeLinks() throws Exception {
        JSONArray ops = new JSONObject(jmx("/mbean/java.util.logging:type=Logging:info")).getJSONArray("operations");
        boolean found = false;
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            if (op.getString("name").equals("setLoggerLevel")) {
                // found becomes true only when setLoggerLevel carries an invoke link and lists
                // both of its parameters.
                found = op.getJSONObject("link").getString("href").endsWith("Logging:invoke/setLoggerLevel")
                        && op.getJSONArray("parameters").length() == 2;
            }
        }
        assertTrue(found);
    }

    @Test
    public void attributesAreReadAndWrittenInUtf8() throws Exception {
        // The reference is kept because the logging LogManager holds loggers weakly, and the name
        // must stay in LoggerNames.
        Logger named = Logger.getLogger("appserver.東京");
        JSONArray names = new JSONObject(jmx("/mbean/java.util.logging:type=Logging")).getJSONArray("LoggerNames");
        assertTrue(names.toList().contains(named.getName()));
        assertEquals(false, new JSONObject(jmx("/mbean/java.lang:type=Memory")).getBoolean("Verbose"));
        // HeapMemoryUsage is read-only, so writing it fails with 500, while Verbose is writable.
        assertEquals(500, jmxPost("/mbean/java.lang:type=Memory", "{\"HeapMemoryUsage\": 1}"));
        assertEquals(200, jmxPost("/mbean/java.lang:type=Memory", "{\"Verbose\": true}"));
        try {
            assertEquals(true, new JSONObject(jmx("/mbean/java.lang:type=Memory")).getBoolean("Verbose"));
        } finally {
            // Verbose is reset even when the check fails, so the JVM is left as it was.
            jmxPost("/mbean/java.lang:type=Memory", "{\"Verbose\": false}");
        }
    }

    @Test
    public void operationsAreInvokedAndTheirFailureIsAnError() throws Exception {
        Logger logger = Logger.getLogger("appserver.test");
        // Two String arguments, the logger name and a level that String.format fills in.
        String params = "{\"params\": [{\"value\": \"appserver.test\", \"signature\": \"java.lang.String\"},"
                + " {\"value\": \"%s\", \"signature\": \"java.lang.String\"}]}";
        assertEquals(200, jmxPost("/mbean/java.util.logging:type=Logging:invoke/setLoggerLevel", String.format(params, "FINE")));
        assertEquals(Level.FINE, logger.getLevel());
        // An unknown level makes the operation itself throw, giving 500, while an unknown MBean
        // gives 404.
        assertEquals(500, jmxPost("/mbean/java.util.logging:type=Logging:invoke/setLoggerLevel", String.format(params, "NO-LEVEL")));
        assertEquals(404, jmxPost("/mbean/no.such:type=MBean:invoke/setLoggerLevel", String.format(params, "FINE")));
    }

    @Test
    public void jmxAsksForTheTokenAndItsParameterWins() throws Exception {
        assertEquals(401, call("GET", "/_stax/jmx/mbeans", null).getResponseCode());
        assertEquals(200, call("GET", "/_stax/jmx/mbeans", null, JMX, "jmxtoken").getResponseCode());
        assertEquals(200, call("GET", "/_stax/jmx/mbeans?authtoken=jmxtoken", null).getResponseCode());
        // The authtoken parameter decides even when the header holds the right token.
        assertEquals(401, call("GET", "/_stax/jmx/mbeans?authtoken=wrong", null, JMX, "jmxtoken").getResponseCode());
    }

    @Test
    public void privateApplicationAsksForLogin() throws Exception {
        // Without a ticket the login form comes back; a wrong password shows it again.
        assertTrue(text(call("GET", "/hello", null)).contains("name=\"password\""));
        HttpURLConnection wrong = call("POST", "/hello", "staxauth=1&username=alice&password=wrong&targetUrl=/hello");
        assertTrue(text(wrong).contains("name=\"password\""));
        HttpURLConnection right = call("POST", "/hello", "staxauth=1&username=alice&password=secret&targetUrl=/hello?name=bob");
        // A right password redirects to targetUrl with its query string and sets a ticket cookie
        // that then opens the page.
        assertEquals(302, right.getResponseCode());
        assertTrue(right.getHeaderField("Location").endsWith("/hello?name=bob"));
        String ticket = right.getHeaderField("Set-Cookie").split(";")[0];
        assertEquals("hello bob\n", text(call("GET", "/hello?name=bob", null, "Cookie", ticket)));
        // An unknown ticket shows the form again.
        assertTrue(text(call("GET", "/hello", null, "Cookie", "stax-auth=unknown")).contains("name=\"password\""));
    }

    @Test
    public void loginKeepsItsTargetOnThisServerAndEscaped() throws Exception {
        // Both the protocol-relative target and the one starting with an encoded backslash would
        // leave this server, so the redirect falls back to the requested path.
        HttpURLConnection away = call("POST", "/here", "staxauth=1&username=alice&password=secret&targetUrl=//elsewhere/x");
        assertTrue(away.getHeaderField("Location").endsWith("/here"));
        HttpURLConnection away2 = call("POST", "/here", "staxauth=1&username=alice&password=secret&targetUrl=/%5Celsewhere/x");
        assertTrue(away2.getHeaderField("Location").endsWith("/here"));
        String form = text(call("GET", "/hello?targetUrl=" + URLEncoder.encode("/a\"><b>", "UTF-8"), null));
        // targetUrl is written back into the form's value attribute with its quote and angle
        // brackets as entities.
        assertTrue(form.contains("value=\"/a&quot;&gt;&lt;b&gt;\""));
    }

    @Test
    public void ticketUnknownToTheServerIsRenewedThroughTheCallbackServer() throws Exception {
        String url = "http://127.0.0.1:" + stubPort + "/callback";
        // A ticket fetched straight from the stub is unknown to the server, which must renew it
        // through the callback server before serving the page.
        String ticket = new ServerCallbackClient(url, "cbtoken").getApplicationTicket("alice", "secret").getAuthTicket();
        assertEquals("hello x\n", text(call("GET", "/hello?name=x", null, "Cookie", "stax-auth=" + ticket)));
        try {
            // A wrong token makes the stub answer with a status other than 200, which the client
            // turns into an IOException.
            new ServerCallbackClient(url, "wrong").updateStatus(ServerCallbackClient.State.IDLE);
            throw new AssertionError("the callback server's refusal passed");
        } catch (IOException e) {
        }
    }

    @Test
    public void idleAndActiveAreReported() throws Exception {
        // Each mark is the line count before the awaited event, so only lines printed after it are
        // searched.
        int skip = stubLines.size();
        app("/hello");
        awaitStub("status ACTIVE", skip);
        skip = stubLines.size();
        awaitStub("status IDLE", skip);
        app("/hello");
        // The search starts one line past the mark taken before waiting for IDLE.
        awaitStub("status ACTIVE", skip + 1);
    }

    @Test
    public void formParametersArriveInUtf8() throws Exception {
        // The servlet echoing the name unchanged shows that the form body is decoded as UTF-8.
        String body = "name=" + URLEncoder.encode("Jürgen ü", "UTF-8");
        assertEquals("hello Jürgen ü\n", text(call("POST", "/hello", body, "Cookie", cookie)));
    }

    @Test
    public void log4jRecordsReachTheLogServiceAlsoAfterAReload() throws Exception {
        // The servlet's log4j record reaches the stub's log endpoint under the source name myapp.
        app("/hello?name=forwarded");
        awaitStub("log [myapp] INFO " + HelloServlet.class.getName() + " - greeted forwarded");
        // Reloading through the WebModule's JMX operation restarts the context, and forwarding
        // must go on afterwards.
        assertEquals(200, jmxPost("/mbean/Tomcat:j2eeType=WebModule,name=//localhost/,J2EEApplication=none,"
                + "J2EEServer=none:invoke/reload", "{}"));
        app("/hello?name=reloaded");
        awaitStub("greeted reloaded");
    }

    @Test
    public void jndiDataSourceReachesMariaDbAndCountsInItsMBean() throws Exception {
        // db=1 makes the servlet use the JNDI data source, so the page shows the database's name
        // and an SQL error the servlet caught.
        String page = app("/hello?db=1");
        assertTrue(page, page.contains("MariaDB") && page.contains("caught MySQLSyntaxErrorException"));
        // The quotes around the name are sent URL-encoded.
        JSONObject stats = new JSONObject(jmx("/mbean/net.renrivel:type=DataSource,name=%22testdb%22"));
        assertEquals(1, stats.getLong("UsedConnections"));
        assertEquals(1, stats.getLong("ClosedConnections"));
        // Two queries, one of which failed, and one connection both used and closed, all as
        // counted by the data source's MBean.
        assertEquals(2, stats.getLong("QueryCount"));
        assertEquals(1, stats.getLong("QueryErrors"));
    }
}
