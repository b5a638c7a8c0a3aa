package net.renrivel.appserver.admin.jmx;

import java.util.Map;

/**
 * Attribute values of one MBean, by attribute name.
 */
public class MBeanAttrs {

  private final String mbeanName;
  private final Map<String, Object> attrs;

  public MBeanAttrs(String mbeanName, Map<String, Object> attrs) {
    this.mbeanName = mbeanName;
    this.attrs = attrs;
  }

  public Map<String, Object> getAttributes() {
    return attrs;
  }

}
