/*
 * Finds the MBeanServer that holds the named MBean through a new MBeanContainerResource, returning
 * null if the lookup throws any exception.
 */
package net.renrivel.appserver.admin;

import javax.management.MBeanServer;

import net.renrivel.appserver.admin.jmx.MBeanContainerResource;

public class MBeanHelper {
    public static MBeanServer findMBeanServerByMBeanName(String name) {
        try {
            MBeanContainerResource mbeanContainer = new MBeanContainerResource();
            return mbeanContainer.getServerForMBean(name);
        } catch (Exception e) {
            return null;
        }

    }
}
