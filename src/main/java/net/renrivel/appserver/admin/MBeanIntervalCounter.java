package net.renrivel.appserver.admin;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * This RateCounter implementation takes an MBean name and attribute
 * that represent a count of something ever since the MBean has been loaded.  On each
 * call to updateValue, it retrieves the MBean attribute to get the number of
 * things that happened ever, then takes this with the previously-read
 * value to determine the difference.  So this counter expresses how many 
 * events happened over the course of the last call to updateValue as measured
 * on the attribute you are looking at.
 */
public class MBeanIntervalCounter implements RateCounter {

    /**
     * All three names are fixed at construction; objectName must parse as a JMX ObjectName or
     * every read yields 0.
     */
    private String counterName, objectName, attribute;
    private MBeanServer server;

    /**
     * Running total from the previous read; it starts at 0.0, so the first update reports the
     * whole lifetime count as one interval.
     */
    protected double lastTotalValue;
    protected double currentValue;

    public MBeanIntervalCounter(String counterName, String objectName,
            String attribute) {
        this.counterName = counterName;
        this.objectName = objectName;
        this.attribute = attribute;
    }

    /* (non-Javadoc)
     * @see net.renrivel.appserver.admin.RateCounter#getCounterName()
     */
    public String getCounterName() {
        return counterName;
    }

    /* (non-Javadoc)
     * @see net.renrivel.appserver.admin.RateCounter#updateValue()
     */
    public void updateValue() {
        // Each call advances the baseline. For example, totals of 100 then 130 make getValue
        // return 30 after the second call.
        double newTotalValue = getMBeanStat();
        // If the attribute resets or a read fails and returns 0, the difference goes negative. For
        // example, a last total of 130 followed by a 0 read gives -130.
        double diff = newTotalValue - lastTotalValue;
        lastTotalValue = newTotalValue;
        currentValue = diff;
    }

    /* (non-Javadoc)
     * @see net.renrivel.appserver.admin.RateCounter#getValue()
     */
    public double getValue() {
        return currentValue;
    }
    
    /**
     * The server is cached only once found; while lookup returns null, every call retries it.
     */
    private MBeanServer getServer() {
        if (server == null) {
            server = MBeanHelper.findMBeanServerByMBeanName(objectName);
        }
        
        return server;
    }

    /**
     * Every failure path returns 0.0, which callers cannot tell apart from a real total of zero.
     */
    protected double getMBeanStat() {
        try {
            MBeanServer server = getServer();
            if (server == null) {
                return 0.0;
            }

            ObjectName name = new ObjectName(objectName);
            Object objectValue = server.getAttribute(name, attribute);
            if (objectValue == null) {
                return 0.0; // this MBean attribute is not ever available
            }

            // Only Long and Integer attributes are counted; any other numeric type reads as 0.0.
            if (objectValue instanceof Long) {
                return ((Long) objectValue).longValue();
            } else if (objectValue instanceof Integer) {
                return ((Integer) objectValue).intValue();
            } else {
                return 0.0;
            }
        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
            return 0.0;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0.0;
        } catch (AttributeNotFoundException e) {
            e.printStackTrace();
            return 0.0;
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
            return 0.0;
        } catch (MBeanException e) {
            e.printStackTrace();
            return 0.0;
        } catch (ReflectionException e) {
            e.printStackTrace();
            return 0.0;
        }
    }
}
