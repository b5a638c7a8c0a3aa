/*
 * Drives RequestMonitorValve.IdleTimer on its own thread and records the handler's idle and active
 * callbacks. Time is simulated by moving lastRequestMillis into the past rather than by waiting.
 * It also checks that a new valve has a live requestMonitor thread that ends on destroy, and that
 * a timeout shorter than the check interval is refused.
 */
package net.renrivel.appserver.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralvalor.appserver.IAppServerConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class IdleTimerTest {

    @Test
    public void idleOnlyPastTheTimeoutAndActiveAtOnceOnARequest() throws Exception {
        final List<String> changes = new CopyOnWriteArrayList<String>();
        // A timeout of 10 seconds with a check every second.
        RequestMonitorValve.IdleTimer timer = new RequestMonitorValve.IdleTimer(10, 1, null,
                new RequestMonitorValve.IdleTimeoutHandler() {
                    public void enterIdleState(long idleTimeInSeconds) {
                        changes.add("IDLE");
                    }

                    public void enterActiveState() {
                        changes.add("ACTIVE");
                    }
                });
        Thread thread = new Thread(timer);
        // A daemon thread, so a timer that is never stopped does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // a check each second: 8 to 9 seconds idle stay below the timeout of 10
        timer.lastRequestMillis = System.currentTimeMillis() - 8000;
        Thread.sleep(1100);
        assertEquals(0, changes.size());
        // At 11 seconds idle, the next check, within about a second, must report IDLE. The loop
        // below waits up to 30 × 100 ms for it.
        timer.lastRequestMillis = System.currentTimeMillis() - 11000;
        for (int i = 0; i < 30 && changes.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("[IDLE]", changes.toString());
        timer.notifyRequestReceived();
        // Asserted right after the call with no wait, so the ACTIVE callback happens on the
        // calling thread.
        assertEquals("[IDLE, ACTIVE]", changes.toString());
    }

    @Test
    public void theMonitorThreadEndsWhenTheValveIsDestroyed() throws Exception {
        RequestMonitorValve valve = new RequestMonitorValve(new IAppServerConfiguration() {
            public String getServerCallbackUrl() {
                return null;
            }

            public String getServerCallbackAuthToken() {
                return null;
            }

            public int getStatusInterval() {
                return 60;
            }
        });
        Thread monitor = null;
        // The monitor is found by thread name. If no such thread exists, monitor stays null and
        // join fails.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("requestMonitor")) {
                monitor = thread;
            }
        }
        valve.destroy();
        // Waits at most 5 seconds for the thread to end after destroy.
        monitor.join(5000);
        assertFalse(monitor.isAlive());
    }

    @Test(expected = IllegalStateException.class)
    public void aTimeoutBelowTheIntervalIsRefused() {
        // A timeout of 1 second against a check interval of 2 seconds.
        new RequestMonitorValve.IdleTimer(1, 2, null, null);
    }
}
