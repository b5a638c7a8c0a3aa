package net.renrivel.appserver.admin.jmx;

/**
 * One MBean's name, with the id of the MBean server that holds it.
 */
public class MBeanName {

  private final String name;
  private final String agentId;

  public MBeanName(String name, String agentId) {
    this.name = name;
    this.agentId = agentId;
  }

  public String getName() {
    return name;
  }

}
