/*
 * Serves POST /mbean/<name>:invoke/<operation>. It parses the JSON body into parameters, invokes
 * the operation, and answers 200 with no body.
 */
package net.renrivel.appserver.admin.jmx;

import java.io.Reader;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class MBeanInvokeHandler extends JSONRestHandler {

  public MBeanInvokeHandler() {
    // Group 1 backtracks to the last ":invoke/", so "d:type=X:invoke/reset" gives the name
    // "d:type=X" and the operation "reset".
    super("/mbean/(.+):invoke/(.+)");
  }

  @Override
  void doPost(Matcher matcher, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String mbeanName = matcher.group(1);
    String operation = matcher.group(2);
    Reader reader = request.getReader();
    try {
      MBeanParams params = JSONSerializer.paramsFromReader(mbeanName, reader);
      new MBeanContainerResource().invoke(mbeanName, operation, params);
      response.setStatus(HttpServletResponse.SC_OK);
    }
    finally {
      reader.close();
    }
  }

}
