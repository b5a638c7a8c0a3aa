/*
 * Stand-in for the three outside services of the hosting platform that the server calls over
 * HTTP, for running and testing on one machine. It is not the platform's code.
 *   GET  /api/db/getDatabaseConnectInfoList/NAME  the database API: the servers of a logical database
 *   POST /callback                                the callback server: logins, ticket renewals, status
 *   POST /log                                     the log service: prints each record it receives
 *
 * java stubs/PlatformStub.java PORT CALLBACK_TOKEN USER:PASSWORD[,...] NAME=ADDRESS:PORT:TYPE[,...]
 * It listens on 127.0.0.1 only. A NAME given more than once lists each of its servers.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformStub {

    private static String token;
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, List<String[]>> databases = new HashMap<>();
    private static final Set<String> tickets = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        token = args[1];
        for (String user : args[2].split(",")) {
            String[] pair = user.split(":", 2);
            passwords.put(pair[0], pair[1]);
        }
        for (String entry : args[3].split(",")) {
            String[] nameAndServer = entry.split("=", 2);
            databases.computeIfAbsent(nameAndServer[0], k -> new ArrayList<>()).add(nameAndServer[1].split(":"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/db/getDatabaseConnectInfoList/", PlatformStub::database);
        server.createContext("/callback", PlatformStub::callback);
        server.createContext("/log", PlatformStub::log);
        server.start();
        print("listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void print(String line) {
        System.out.println(LocalTime.now() + " " + line);
        System.out.flush();
    }

    private static void database(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String[]> servers = databases.get(path.substring(path.lastIndexOf('/') + 1));
        if (servers == null) {
            answer(exchange, 500, "unknown database");
            return;
        }
        StringBuilder xml = new StringBuilder("<getDatabaseConnectInfoListResult>");
        for (String[] s : servers) {
            xml.append("<databaseConnectInfo><address>").append(s[0]).append("</address><port>").append(s[1])
                    .append("</port><type>").append(s[2]).append("</type></databaseConnectInfo>");
        }
        answer(exchange, 200, xml.append("</getDatabaseConnectInfoListResult>").toString());
    }

    private static void callback(HttpExchange exchange) throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("x-stax-auth"))) {
            answer(exchange, 403, "wrong token");
            return;
        }
        Map<String, String> form = readForm(exchange);
        String action = String.valueOf(form.get("action"));
        String ticket = null;
        if (action.equals("getApplicationTicket")) {
            String password = passwords.get(form.get("username"));
            if (password != null && password.equals(form.get("password"))) {
                ticket = UUID.randomUUID().toString();
                tickets.add(ticket);
            }
            print("login " + form.get("username") + (ticket != null ? " granted" : " refused"));
        } else if (action.equals("renewApplicationTicket")) {
            ticket = tickets.contains(form.get("ticket")) ? form.get("ticket") : null;
            print("renewal " + (ticket != null ? "granted" : "refused"));
        } else if (action.equals("updateStatus")) {
            print("status " + form.get("state"));
            answer(exchange, 200, "");
            return;
        } else {
            answer(exchange, 400, "unknown action");
            return;
        }
        answer(exchange, 200, ticket == null ? "<authenticationResult/>"
                : "<authenticationResult><authTicket>" + ticket + "</authTicket></authenticationResult>");
    }

    private static void log(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        print("log [" + form.get("source") + "] " + form.get("level") + " " + form.get("logger") + " - " + form.get("message"));
        answer(exchange, 200, "");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            String[] nv = pair.split("=", 2);
            if (nv.length == 2) {
                form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
