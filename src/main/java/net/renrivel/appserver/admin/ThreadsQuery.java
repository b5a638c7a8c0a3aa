/*
 * Answers a request with a snapshot of the JVM's threads. For each id the thread MXBean reports,
 * it reads that thread's info, copies the name, state and every stack frame into a ThreadData, and
 * adds the ThreadData to a ThreadsResult. The inherited three-argument writer then renders the
 * result, which always passes the xml format, so the reply is XML.
 */
package net.renrivel.appserver.admin;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class ThreadsQuery extends QueryHandler 
{
  public ThreadsQuery() 
  {
  }

  public void handleQuery(Request request, Response response) throws IOException, ServletException 
  {
    ThreadsResult result = new ThreadsResult();
    collectThreadInfo(result);
    writeXMLResponse(request, response, result);
  }

  /**
   * Registers the annotations so XStream uses the aliases and the implicit thread list.
   */
  protected void configureXStream(XStream xstream) 
  {
    xstream.processAnnotations(ThreadsResult.class);
  }
  
  private void collectThreadInfo(ThreadsResult threadsResult) 
  {
    ThreadMXBean tb = ManagementFactory.getThreadMXBean();
    long[] threadIds = tb.getAllThreadIds();
    for( long threadId : threadIds ) {
      // Passing Integer.MAX_VALUE as the depth asks for the whole stack trace.
      ThreadInfo info = tb.getThreadInfo(threadId, Integer.MAX_VALUE);
      // the thread may have ended since its id was read
      if( info == null ) {
        continue;
      }
      ThreadData threadData = new ThreadData(info.getThreadName(), info.getThreadState().toString());
      for( StackTraceElement stackElement : info.getStackTrace() ) {
        threadData.addStack(new StackData(stackElement.getClassName(), stackElement.getMethodName(), stackElement.getFileName(), stackElement.getLineNumber()));
      }
      threadsResult.add(threadData);
    }
  }
  
}
