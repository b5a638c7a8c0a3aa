/*
 * Serves GET /mbean/<name>:info. It looks up the bean's attribute and operation metadata and sends
 * it as JSON.
 */
package net.renrivel.appserver.admin.jmx;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

class MBeanInfoHandler extends JSONRestHandler {

  public MBeanInfoHandler() {
    // The greedy group backtracks only to the last ":info", so "a:b=c:info" yields the name
    // "a:b=c".
    super("/mbean/(.+):info");
  }

  @Override
  void doGet(Matcher matcher, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String mbeanName = matcher.group(1);
    JSONObject jsonObject = JSONSerializer.toJSON(new MBeanContainerResource().getMBeanInfo(mbeanName), request);
    sendJSON(jsonObject, request, response);
  }

}
