/*
 * Keeps an operation's arguments in order and splits them into the value and type-name arrays that
 * an MBean invoke takes, each holding one entry per argument.
 */
package net.renrivel.appserver.admin.jmx;

import java.util.List;

/**
 * The arguments of one operation, in the order the operation takes them.
 */
public class MBeanParams {

  private final List<MBeanParam> params;

  MBeanParams(List<MBeanParam> params) {
    this.params = params;
  }

  public Object[] getValues() {
    Object[] values = new Object[params.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = params.get(i).value;
    }
    return values;
  }

  /**
   * Built with the same index order as getValues, so entry i names the type of value i.
   */
  public String[] getSignature() {
    String[] signature = new String[params.size()];
    for (int i = 0; i < signature.length; i++) {
      signature[i] = params.get(i).signature;
    }
    return signature;
  }

}
