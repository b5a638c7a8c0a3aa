/*
 * Holds one state string that XStream writes as a StatusResult element.
 */
package net.renrivel.appserver.admin;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("StatusResult")
class StatusResult 
{
  
  private String state;
  
  public StatusResult(String state) 
  {
    this.state = state;
  }
  
}
