package net.renrivel.appserver.admin;

/**
 * One counter's name and its value over the last interval.
 */
class AppStat 
{
  public String name;
  public double value;
  
  public AppStat(String name, double value) 
  {
    this.name = name;
    this.value = value;
  }
}
