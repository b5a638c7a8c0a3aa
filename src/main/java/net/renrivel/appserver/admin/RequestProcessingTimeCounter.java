/*
 * Turns the growth of a total-time MBean attribute since the last update into a per-request
 * average by dividing it by another counter's value, read during each update.
 */
package net.renrivel.appserver.admin;

public class RequestProcessingTimeCounter extends MBeanIntervalCounter
{

  private RateCounter requestsCounter;
  private double requestCount;
  
  public RequestProcessingTimeCounter(String counterName, String objectName, String attribute, RateCounter requestsCounter) 
  {
    super(counterName, objectName, attribute);
    
    this.requestsCounter = requestsCounter;
  }
  
  @Override
  public void updateValue() 
  {
    super.updateValue();
    
    // get the request rate from the requestsCounter
    requestCount = requestsCounter.getValue();
  }
  
  @Override
  public double getValue() 
  {
    double value = super.getValue();
    // Zero requests or zero time gives 0 instead of dividing; for example, 500 over 10 requests
    // gives 50.
    if( requestCount != 0 && value != 0 ) {
      return value / requestCount;
    } else {
      return 0;
    }
  }

}
