package net.renrivel.appserver.admin;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Answers /_stax/stats with the requests, errors and time per request of the HTTP connector on
 * the given port over the last update period.
 */
public class AppStatsQuery extends QueryHandler 
{
  static final long UPDATE_PERIOD_MILLIS = 5000;

  private RateCounter[] counters;
  
  public AppStatsQuery(int catalinaPort, Timer timer) 
  {
    String processor = findRequestProcessor(catalinaPort);
    RateCounter requests = new MBeanIntervalCounter("requests", processor, "requestCount");
    counters = new RateCounter[] {
        requests,
        new MBeanIntervalCounter("errors", processor, "errorCount"),
        new RequestProcessingTimeCounter("timePerRequest", processor, "processingTime", requests) };
    
    timer.scheduleAtFixedRate(new TimerTask() {
      public void run() 
      {
        // in array order, so the request counter is read before the time counter that divides by it
        synchronized( counters ) {
          for( RateCounter counter : counters ) {
            counter.updateValue();
          }
        }
      }
    }, 0, UPDATE_PERIOD_MILLIS);
  }

  /**
   * Tomcat 7 names the connector's GlobalRequestProcessor "http-bio-PORT", or "http-bio-ADDRESS-PORT"
   * where it listens on one address, under the engine's domain; the connector must be initialized.
   */
  private static String findRequestProcessor(int port) 
  {
    try {
      Set<ObjectName> names = ManagementFactory.getPlatformMBeanServer().queryNames(
          new ObjectName("*:type=GlobalRequestProcessor,name=\"http-*-" + port + "\""), null);
      Iterator<ObjectName> it = names.iterator();
      return it.hasNext() ? it.next().toString() : null;
    } catch (MalformedObjectNameException e) {
      return null;
    }
  }

  public void handleQuery(Request request, Response response) throws IOException, ServletException 
  {
    AppStatsResult result = new AppStatsResult();
    synchronized( counters ) {
      for( RateCounter counter : counters ) {
        result.add(counter.getCounterName(), counter.getValue());
      }
    }
    writeXMLResponse(request, response, result, null);
  }

  protected void configureXStream(XStream xstream) 
  {
    xstream.processAnnotations(AppStatsResult.class);
  }
}
