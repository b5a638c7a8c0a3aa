package net.renrivel.appserver.admin.jmx;

/**
 * One argument of an operation: its name, its value and the class name of its type.
 */
class MBeanParam {

  final String name;
  final Object value;
  final String signature;

  MBeanParam(String name, Object value, String signature) {
    this.name = name;
    this.value = value;
    this.signature = signature;
  }

}
