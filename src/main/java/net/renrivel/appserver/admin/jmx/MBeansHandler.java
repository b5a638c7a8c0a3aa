/*
 * Serves GET /mbeans (with or without a trailing slash). It lists bean names from all servers as
 * JSON and can narrow them with an ObjectName pattern passed as parameter q.
 */
package net.renrivel.appserver.admin.jmx;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

class MBeansHandler extends JSONRestHandler {

  public MBeansHandler() {
    super("/mbeans[/]?");
  }

  @Override
  void doGet(Matcher matcher, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String query = request.getParameter("q");
    JSONObject jsonObject;
    // When q is absent, every bean is listed. When q is present, it must be a valid ObjectName
    // pattern.
    if (query == null) {
      jsonObject = JSONSerializer.toJSON(new MBeanContainerResource().getMBeans(), request);
    }
    else {
      jsonObject = JSONSerializer.toJSON(new MBeanContainerResource().getMBeans(query), request);
    }
    sendJSON(jsonObject, request, response);
  }

}
