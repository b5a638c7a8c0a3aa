package net.renrivel.appserver.admin;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Subclasses supply the query logic and register the annotated result classes that XStream needs
 * in order to render them.
 */
public abstract class QueryHandler 
{
  public abstract void handleQuery(Request req, Response resp) throws IOException, ServletException;

  protected abstract void configureXStream(XStream xstream);
  
  /**
   * Write result to client using XStream to render the given object as XML.
   * @param req
   * @param resp
   * @param result
   * @throws IOException
   */
  protected void writeXMLResponse(Request req, Response resp, Object result) throws IOException 
  {
    // The format is passed as "xml" rather than null, so the request's format parameter is ignored
    // on this path.
    writeXMLResponse(req, resp, result, "xml");
  }
  
  /**
   * Write result to client using XStream to render the given object as XML or JSON.
   * @param req
   * @param resp
   * @param result
   * @throws IOException
   */
  protected void writeXMLResponse(Request req, Response resp, Object result, String format) throws IOException 
  {
    boolean formatAsJSON = false;
    // A null format defers to the request's "format" parameter. Only the exact value "json"
    // selects JSON; anything else gives XML.
    if( format==null ) 
    {
      format = req.getParameter("format");
    }
    
    if( format != null && format.equals("json") ) 
    {
      formatAsJSON = true;
    }
    
    // The encoding is set before the writer is taken, since a response ignores it afterwards.
    resp.setCharacterEncoding("UTF-8");
    PrintWriter out = resp.getWriter();

    XStream xstream = null;
    if( formatAsJSON ) 
    {
      xstream = new XStream(new JsonHierarchicalStreamDriver());    
      resp.setContentType("application/json");
    } 
    else 
    {
      xstream = new XStream();
      resp.setContentType("application/xml");
      
      // XStream writes no XML declaration of its own, so it is printed here before the body.
      out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }
    // Annotations must be processed before toXML, or the aliases and implicit collections are not
    // applied.
    configureXStream(xstream);
    xstream.toXML(result, out);
  }
}
