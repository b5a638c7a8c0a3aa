package net.renrivel.appserver.admin;

import com.ralvalor.appserver.IAppServerConfiguration;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * This valve looks for requests with URIs starting with /_stax, which is a location intended
 * for communication between other systems and the Stax application.  It serves status,
 * stats and thread data.
 *
 */
public class StaxApplicationQueryValve extends ValveBase 
{
  
  private Map<String, QueryHandler> handlers;
  private StatusHandler statusHandler;
  
  public StaxApplicationQueryValve(IAppServerConfiguration appServerConfiguration, int catalinaPort, Timer timer) throws ServletException 
  {
    // Keys are exact URIs: a trailing slash or any extra path gives 404.
    handlers = new HashMap<String, QueryHandler>(); 
    
    this.statusHandler = new StatusHandler();
    handlers.put("/_stax/status", statusHandler);
    
    // The shared timer is passed through to the stats query.
    handlers.put("/_stax/stats", new AppStatsQuery(catalinaPort, timer));
    handlers.put("/_stax/threads", new ThreadsQuery());
  }

  /**
   * Claims every URI under /_stax, so this valve must sit after any other valve that handles a
   * deeper /_stax path, such as the JMX one.
   */
  @Override
  public void invoke(Request request, Response response) throws IOException, ServletException 
  {
    // if this request starts with /_stax, then we'll process it, otherwise
    // pass on to the rest of the valve chain
    if( request.getRequestURI().startsWith("/_stax") ) {
      // calls a method to process this request, which might be a query for a number
      // of different kinds of data.
      try {
        // Any exception, including those thrown after output has begun, is turned into a 500.
        handleStaxQuery(request, response);
      } catch (Exception e) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error");
      }
    } else {
      // hand off to the next valve
      Valve nextValve = getNext();
      // With no next valve, a non-/_stax request ends here with no response written.
      if( nextValve != null ) {
        nextValve.invoke(request, response);
      }
    }
  }

  private void handleStaxQuery(Request request, Response response) throws ServletException, IOException 
  {
    QueryHandler handler = handlers.get(request.getRequestURI());
    if( handler != null ) {
      handler.handleQuery(request, response);
    } else {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Not found");
    }
  }
  

  /**
   * Always reports "active"; answering at all is the signal that the application is up.
   */
  class StatusHandler extends QueryHandler 
  {
    public void handleQuery(Request request, Response response) throws IOException, ServletException 
    {
      StatusResult result = new StatusResult("active");
      writeXMLResponse(request, response, result);
    }

    @Override
    protected void configureXStream(XStream xstream) 
    {
      xstream.processAnnotations(StatusResult.class);
    }
  } 
  
}
