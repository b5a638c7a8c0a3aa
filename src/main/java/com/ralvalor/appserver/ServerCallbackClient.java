package com.ralvalor.appserver;

import com.ralvalor.appserver.utils.StreamHelper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the callback server that the hosting platform runs. Each call is a form POST to the
 * configured URL naming its action, with this server's token in the x-stax-auth header.
 */
public class ServerCallbackClient {

    public enum State { ACTIVE, IDLE }

    /**
     * The server's answer to a login or a renewal: the ticket granted, or null where it refused.
     */
    public static class AuthenticationResult {
        private String authTicket;

        public String getAuthTicket() {
            return authTicket;
        }
    }

    private String url;
    private String authToken;

    public ServerCallbackClient(String url, String authToken) {
        this.url = url;
        this.authToken = authToken;
    }

    public AuthenticationResult getApplicationTicket(String username, String password) throws IOException {
        return readResult(post("action=getApplicationTicket&username=" + encode(username) + "&password=" + encode(password)));
    }

    public AuthenticationResult renewApplicationTicket(String ticket) throws IOException {
        return readResult(post("action=renewApplicationTicket&ticket=" + encode(ticket)));
    }

    public void updateStatus(State state) throws IOException {
        post("action=updateStatus&state=" + state);
    }

    private static String encode(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private byte[] post(String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("x-stax-auth", authToken);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(form.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("callback server answered " + connection.getResponseCode() + " to " + url);
        }
        InputStream in = connection.getInputStream();
        try {
            return StreamHelper.readAll(in);
        } finally {
            in.close();
        }
    }

    private static AuthenticationResult readResult(byte[] xml) throws IOException {
        // Only the result type and its string field may be read, as Driver does for its answers.
        XStream xstream = new XStream();
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.allowTypes(new Class[] { AuthenticationResult.class, String.class });
        xstream.alias("authenticationResult", AuthenticationResult.class);
        Object result = xstream.fromXML(new String(xml, "UTF-8"));
        if (!(result instanceof AuthenticationResult)) {
            throw new IOException("unexpected result detected: " + result.getClass().getName());
        }
        return (AuthenticationResult) result;
    }
}
