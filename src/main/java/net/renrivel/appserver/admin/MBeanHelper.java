package net.renrivel.appserver.admin;

import javax.management.MBeanServer;

import net.renrivel.appserver.admin.jmx.MBeanContainerResource;

public class MBeanHelper {
    /**
     * Returns null whenever the lookup throws, so callers must treat null as "no server found"
     * rather than as an error.
     */
    public static MBeanServer findMBeanServerByMBeanName(String name) {
        try {
            MBeanContainerResource mbeanContainer = new MBeanContainerResource();
            // This first lookup's result is discarded; the server is looked up again on the next
            // line.
            mbeanContainer.getServerForMBean(name);
            MBeanServer mbserver = mbeanContainer.getServerForMBean(name);
            return mbserver;
        } catch (Exception e) {
            return null;
        }

    }
}
