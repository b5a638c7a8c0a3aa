/*
 * Base for the REST handlers, each matched against a request path by a compiled regex. Subclasses
 * override doGet or doPost and read captured groups from the Matcher.
 */
package net.renrivel.appserver.admin.jmx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

abstract class RestHandler {

  private Pattern pattern;

  public RestHandler(String pattern) {
    this.pattern = Pattern.compile(pattern);
  }

  public Pattern getPattern() {
    return pattern;
  }

  /**
   * A method that a subclass does not override answers 501 Not Implemented, for example a GET on
   * the invoke handler.
   */
  void doGet(Matcher matcher, HttpServletRequest request, HttpServletResponse response) throws Exception {
    response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
  }

  void doPost(Matcher matcher, HttpServletRequest request, HttpServletResponse response) throws Exception {
    response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
  }

}
