package net.renrivel.appserver.admin.jmx;

/**
 * Thrown when no MBean server has the named bean.
 */
public class NotFoundException extends Exception {
}
