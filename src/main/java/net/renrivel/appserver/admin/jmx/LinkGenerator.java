/*
 * Builds absolute links to the MBean REST endpoints for a given bean name. Each create method
 * formats a path under /mbean/ and hands it to toUrl, which prefixes the current request's scheme,
 * host, port and servlet path, then wraps the URL in a Link with a fixed label.
 */
package net.renrivel.appserver.admin.jmx;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

class LinkGenerator {

  public static Collection<Link> createMBeanLinks(String mbeanName, HttpServletRequest request) {
    ArrayList<Link> list = new ArrayList<Link>(4);
    list.add(createMBeanInfo(mbeanName, request));
    list.add(createMBeanAttributes(mbeanName, request));
    return list;
  }

  public static Link createMBeanInfo(String mbeanName, HttpServletRequest request) {
    String path = String.format("/mbean/%s:info", mbeanName);
    return new Link(toUrl(path, request), "info");
  }

  public static Link createMBeanAttributes(String mbeanName, HttpServletRequest request) {
    String path = String.format("/mbean/%s", mbeanName);
    return new Link(toUrl(path, request), "attributes");
  }

  public static Link createMBeanInvoke(String mbeanName, String operation, HttpServletRequest request) {
    String path = String.format("/mbean/%s:invoke/%s", mbeanName, operation);
    return new Link(toUrl(path, request), "invoke");
  }

  private static String toUrl(String path, HttpServletRequest request) {
    String scheme = request.getScheme();
    String host = request.getServerName();
    int port = request.getServerPort();
    // The servlet path is prepended so links point back into the same servlet mapping that served
    // this request.
    String fullPath = request.getServletPath() + path;
    try {
      // The multi-argument URI constructor quotes characters not allowed in a path. For
      // "java.lang:type=Memory" plus ":info" it gives a path of
      // ".../mbean/java.lang:type=Memory:info".
      URI uri = new URI(scheme, null, host, port, fullPath, null, null);
      return uri.toURL().toString();
    }
    catch (Exception e) {
      // Any failure while building the URI or converting it to a URL surfaces as an
      // IllegalArgumentException naming the relative path.
      throw new IllegalArgumentException("Unable to create URL for path: " + path);
    }
  }

}
