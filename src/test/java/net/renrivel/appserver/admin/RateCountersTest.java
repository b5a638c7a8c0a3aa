/*
 * Registers a standard MBean on the platform MBean server and reads it through two counters.
 * MBeanIntervalCounter reports how much an attribute changed between two updateValue calls.
 * RequestProcessingTimeCounter divides the change in Time by the request change that the counter
 * it is given reports.
 */
package net.renrivel.appserver.admin;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.Test;

public class RateCountersTest {

    /**
     * Standard MBean rules require the interface to be named after the class plus "MBean"; its
     * getters expose the attributes Requests and Time.
     */
    public interface CounterMBean {
        int getRequests();

        long getTime();
    }

    public static class Counter implements CounterMBean {
        int requests;
        long time;

        public int getRequests() {
            return requests;
        }

        public long getTime() {
            return time;
        }
    }

    @Test
    public void countersGiveTheDifferenceBetweenReadsAndTimePerRequest() throws Exception {
        Counter counter = new Counter();
        String name = "appserver.test:type=Counter";
        // The name is never unregistered, so registering it again in the same JVM would throw.
        ManagementFactory.getPlatformMBeanServer().registerMBean(counter, new ObjectName(name));
        MBeanIntervalCounter requests = new MBeanIntervalCounter("requests", name, "Requests");
        RequestProcessingTimeCounter time = new RequestProcessingTimeCounter("time", name, "Time", requests);

        counter.requests = 100;
        counter.time = 1000;
        requests.updateValue();
        time.updateValue();
        counter.requests = 120;
        counter.time = 1500;
        requests.updateValue();
        time.updateValue();
        assertEquals(20, requests.getValue(), 0);
        // Requests rose 120 - 100 = 20 and time rose 1500 - 1000 = 500, giving 500 / 20 = 25.
        assertEquals(25, time.getValue(), 0);

        counter.time = 1600;
        // Requests is updated before time, so the time counter divides by this interval's request
        // change.
        requests.updateValue();
        time.updateValue();
        assertEquals(0, requests.getValue(), 0);
        // With no new requests, the 100 extra time units give 0 rather than a division by zero.
        assertEquals(0, time.getValue(), 0);
    }
}
