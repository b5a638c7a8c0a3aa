/*
 * Serves /mbean/<name>. GET returns every readable attribute as JSON, and POST parses a JSON body
 * into attributes and writes them to the bean.
 */
package net.renrivel.appserver.admin.jmx;

import java.io.Reader;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

class MBeanHandler extends JSONRestHandler {

  public MBeanHandler() {
    // The greedy group also matches paths ending in ":info" or ":invoke/...", capturing that
    // suffix as part of the name.
    super("/mbean/(.+)");
  }

  @Override
  void doGet(Matcher matcher, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String mbeanName = matcher.group(1);
    MBeanAttrs attrs = new MBeanContainerResource().getAttributes(mbeanName);
    JSONObject jsonObject = JSONSerializer.toJSON(attrs);
    sendJSON(jsonObject, request, response);
  }

  @Override
  void doPost(Matcher matcher, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String mbeanName = matcher.group(1);
    // The reader is closed in the finally block even when parsing or setting fails. Status 200 is
    // set only after a successful set, and errors propagate to the caller.
    Reader reader = request.getReader();
    try {
      MBeanAttrs attrs = JSONSerializer.attrsFromReader(mbeanName, reader);
      new MBeanContainerResource().setAttributes(mbeanName, attrs);
      response.setStatus(HttpServletResponse.SC_OK);
    }
    finally {
      reader.close();
    }
  }

}
