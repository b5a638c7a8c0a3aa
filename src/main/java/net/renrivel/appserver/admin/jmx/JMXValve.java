/*
 * A Tomcat valve that serves REST requests under /_stax/jmx and passes every other URI to the next
 * valve. It first checks an optional token. It then strips the prefix and gives the decoded
 * remainder to the first handler whose regex matches it, calling doGet or doPost according to the
 * HTTP method. Outcomes map to status codes: NotFoundException and malformed object names give
 * 404, other handler exceptions give 500, other methods 501, a token mismatch 401, a bad URI 400,
 * and no matching handler 404.
 */
package net.renrivel.appserver.admin.jmx;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.management.MalformedObjectNameException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class JMXValve extends ValveBase {

    /**
     * Order matters, because the first handler whose pattern matches answers, and any later
     * handlers are never tried.
     */
    private List<RestHandler> handlers;
    /**
     * When this is null, no token is required.
     */
    private String authToken;

    class AuthenticationFailedException extends Exception {

    }

    public JMXValve(String authToken) {
        this.authToken = authToken;
        handlers = new ArrayList<RestHandler>();
        handlers.add(new MBeansHandler());
        handlers.add(new MBeanInfoHandler());
        handlers.add(new MBeanInvokeHandler());
        handlers.add(new MBeanHandler());
    }

    public void invoke(Request request, Response response) throws IOException,
            ServletException {
        // This is a plain prefix test, so /_stax/jmxfoo is also taken here, leaving foo as the
        // path.
        if (request.getRequestURI().startsWith("/_stax/jmx")) {
            handleJMXRequest(request, response);
        } else {
            // hand off to the next valve
            Valve nextValve = getNext();
            if (nextValve != null) {
                nextValve.invoke(request, response);
            }
        }
    }

    private void handleJMXRequest(Request request, Response response)
            throws IOException, ServletException {
        try {
            verifyAuthToken(request);
            String method = request.getMethod();
            String path = request.getRequestURI();

            // For /_stax/jmx/mbeans this leaves /mbeans; for /_stax/jmx alone it leaves the empty
            // string.
            path = path.substring("/_stax/jmx".length());

            // expose the rest of the URI as path info for the handlers
            request.setServletPath("/_stax/jmx");
            request.setPathInfo(path);
            // URI.getPath decodes percent escapes, for example %20 to a space, so the patterns
            // match decoded text while the path info keeps the raw form. A malformed escape throws
            // URISyntaxException and gives 400.
            String decodedPath = new URI(path).getPath();

            for (RestHandler handler : handlers) {
                Matcher matcher = handler.getPattern().matcher(decodedPath);
                if (matcher.matches()) {
                    try {
                        if (method.equals("GET")) {
                            handler.doGet(matcher, request, response);
                        } else if (method.equals("POST")) {
                            handler.doPost(matcher, request, response);
                        } else {
                            // unsupported method

                            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
                        }
                    } catch (NotFoundException e) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    } catch (MalformedObjectNameException e) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    } catch (Exception e) {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        e.printStackTrace();
                    }
                    // The first matching handler alone answers, whether it completes or fails.
                    return;
                }
            }
            // Reached only when no handler pattern matched the path.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (AuthenticationFailedException e) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (URISyntaxException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    private void verifyAuthToken(Request request)
            throws AuthenticationFailedException {
        if (authToken != null) {
            // The authtoken query parameter is used first, and the x-stax-auth header only when
            // that parameter is absent.
            String auth = request.getParameter("authtoken");
            if (auth == null) {
                auth = request.getHeader("x-stax-auth");
            }
            Charset utf8 = Charset.forName("UTF-8");
            // Both tokens are compared as UTF-8 bytes with MessageDigest.isEqual; a missing or
            // different token throws, which gives 401.
            if (auth == null || !MessageDigest.isEqual(auth.getBytes(utf8), authToken.getBytes(utf8))) {
                throw new AuthenticationFailedException();
            }
        }

    }
}
