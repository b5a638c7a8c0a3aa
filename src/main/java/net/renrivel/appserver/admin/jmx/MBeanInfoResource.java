/*
 * Pairs a bean name with its MBeanInfo and exposes that info's attribute and operation descriptors
 * as collections.
 */
package net.renrivel.appserver.admin.jmx;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

public class MBeanInfoResource implements Serializable {

  private final String name;
  private MBeanInfo info;

  public MBeanInfoResource(String name, MBeanInfo info) {
    this.name = name;
    this.info = info;
  }

  public String getName() {
    return name;
  }

  /**
   * Arrays.asList returns a fixed-size list, so add or remove on the result throws
   * UnsupportedOperationException.
   */
  public Collection<MBeanAttributeInfo> getAttributes() {
    return Arrays.asList(info.getAttributes());
  }

  public Collection<MBeanOperationInfo> getOperations() {
    return Arrays.asList(info.getOperations());
  }

}
