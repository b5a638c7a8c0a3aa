/*
 * Collects named numeric statistics in a list that XStream writes as a StatsResult element with
 * one stat element per entry.
 */
package net.renrivel.appserver.admin;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("StatsResult")
class AppStatsResult 
{
  @XStreamImplicit(itemFieldName="stat")
  public List<AppStat> stats;
  
  public AppStatsResult() 
  {
    stats = new ArrayList<AppStat>();
  }
  
  public void add(AppStat stat) 
  {
    stats.add(stat);
  }
  
  /**
   * Wraps the pair in a new AppStat; a repeated name is added again as a separate entry.
   */
  public void add(String name, double value) 
  {
    stats.add(new AppStat(name, value));
  }
}
