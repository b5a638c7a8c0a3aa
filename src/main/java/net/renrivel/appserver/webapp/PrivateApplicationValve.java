/*
 * Tomcat valve that admits a request only when its "stax-auth" cookie holds a ticket the valve has
 * cached or that the callback server can renew. Otherwise it either checks a submitted username
 * and password with the callback server, sets the cookie and redirects, or serves an HTML login
 * form with the redirect target embedded. Issued and renewed tickets go into a concurrent map
 * shared by all request threads, so later requests with the same ticket skip the callback server.
 * Construction fails unless both callback settings are non-empty.
 */
package net.renrivel.appserver.webapp;

import com.ralvalor.appserver.IAppServerConfiguration;
import com.ralvalor.appserver.ServerCallbackClient;
import com.ralvalor.appserver.utils.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class PrivateApplicationValve extends ValveBase {

    private IAppServerConfiguration config;
    private ServerCallbackClient serverCallbackClient;
    /**
     * Maps a ticket string to its authentication result; a hit here treats the request as logged
     * in without a network call.
     */
    private Map<String, ServerCallbackClient.AuthenticationResult> authTickets;

    public PrivateApplicationValve(IAppServerConfiguration config) throws ServletException {
        // request threads log in and renew tickets at the same time
        authTickets = new ConcurrentHashMap<String, ServerCallbackClient.AuthenticationResult>();
        init(config);
    }

    public void init(IAppServerConfiguration config) throws ServletException {
        this.config = config;

        // Both callback settings must be non-null and non-empty, because every login and renewal
        // goes through the callback client built below.
        if( isEmptyOrNull(config.getServerCallbackAuthToken()) ||
            isEmptyOrNull(config.getServerCallbackUrl())) {
            throw new ServletException("Illegal state: cannot use private application without configuring server callbacks");
        }

        this.serverCallbackClient = new ServerCallbackClient(config.getServerCallbackUrl(), config.getServerCallbackAuthToken());
    }

    private boolean isEmptyOrNull(String val) {
        return val == null || val.equals("");
    }

    // accepts only paths on this server, such as the request URI
    private static boolean isLocalPath(String url) {
        return url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
    }

    public void invoke(Request request, Response response) throws IOException, ServletException {

        String authToken = getCookieValue(request.getCookies(), "stax-auth", null);

        // A missing cookie, or a ticket that is neither cached nor renewable, takes the login
        // path.
        if (authToken == null || !isAuthenticated(authToken)) {

            // A targetUrl parameter is kept only if it is a local path; any other value, or none,
            // becomes the URI of the current request.
            String targetUrl = request.getParameter("targetUrl");
            if (targetUrl == null || !isLocalPath(targetUrl)) {
                targetUrl = request.getRequestURI();
            }

            // The staxauth parameter marks a login form submission; any other unauthenticated
            // request just receives the form.
            if (request.getParameter("staxauth") != null) {
                String userAuth = authenticateUser(request.getParameter("username"), request.getParameter("password"));
                if (userAuth != null) {
                    Cookie cookie = new Cookie("stax-auth", userAuth);
                    cookie.setPath("/");
                    // Path "/" sends the cookie with every request to this host, and max age -1
                    // keeps it only for the browser session.
                    cookie.setMaxAge(-1);
                    response.addCookie(cookie);
                    response.sendRedirect(targetUrl);
                }
                else {
                    displayLoginForm(request, response, targetUrl);
                }
            }
            else {
                displayLoginForm(request, response, targetUrl);
            }

            // Returning here means the later valves never see an unauthenticated request.
            return;
        }

        Valve nextValve = getNext();
		if (nextValve != null) {
			nextValve.invoke(request, response);
		}
    }

    private String authenticateUser(String username, String password) throws IOException {
        ServerCallbackClient.AuthenticationResult result = serverCallbackClient.getApplicationTicket(username, password);

        // A null ticket means the credentials were rejected; only issued tickets are cached and
        // returned.
        String authTicket = result.getAuthTicket();
        if(authTicket != null) {
            this.authTickets.put(authTicket, result);
        }
        return authTicket;
    }

    private boolean isAuthenticated(String authToken) throws IOException {
        ServerCallbackClient.AuthenticationResult result = authTickets.get(authToken);
        if(result == null) {
            //try to renew the ticket
            result = serverCallbackClient.renewApplicationTicket(authToken);

            String authTicket = result.getAuthTicket();
            if(authTicket != null) {
                //renewed! treat as authenticated
                this.authTickets.put(authTicket, result);
                return true;
            }
            else {
                //ticket can not be renewed, treat as unauthenticated
                return false;
            }
        }
        else {
            //have ticket, treat as authenticated
            return true;
        }


    }

    private void displayLoginForm(Request req, Response resp, String targetUrl) throws IOException {
        PrintWriter out = resp.getWriter();

        // The template is read from the classpath as UTF-8 and its ${targetUrl} placeholder gets
        // the escaped target, so quotes or angle brackets in it cannot end the surrounding
        // attribute or tag.
        InputStream loginFormIn = getClass().getResourceAsStream("/com/ralvalor/appserver/filters/loginForm.htm");
        try {
            String formContent = new String(StreamHelper.readAll(loginFormIn), "utf-8");
            formContent = formContent.replace("${targetUrl}", escapeHtml(targetUrl));
            out.println(formContent);
        }
        finally {
            if(out != null) {
                out.close();
            }
            if(loginFormIn != null) {
                loginFormIn.close();
            }
        }
    }

    // escapes HTML special characters so request values can be embedded in the form
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Example: a<b"c becomes a&lt;b&quot;c, and text without the five listed characters is
        // copied unchanged.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

	public static String getCookieValue(Cookie[] cookies, String cookieName, String defaultValue) {
		if (cookies == null)
			return defaultValue;

		// The first cookie with a matching name wins; for cookies a=1 and stax-auth=xyz, asking
		// for stax-auth gives xyz, while a null array or no match gives defaultValue.
		for (int i = 0; i < cookies.length; i++) {
			Cookie cookie = cookies[i];
			if (cookieName.equals(cookie.getName()))
				return (cookie.getValue());
		}

		return defaultValue;
	}
}
