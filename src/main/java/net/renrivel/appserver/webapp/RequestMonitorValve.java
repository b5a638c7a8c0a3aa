/*
 * Tomcat valve that stamps the time of every request and runs a background thread that turns those
 * stamps into an ACTIVE or IDLE state. Request threads write only the last-request time, and may
 * switch the state back to ACTIVE. The monitor thread, started during construction, wakes every
 * status interval, compares the idle time with the timeout and reports the state to the callback
 * server when one is configured. Destroying the valve interrupts the thread, which then exits at
 * its next sleep. Repeated errors in the loop are printed a limited number of times.
 */
package net.renrivel.appserver.webapp;

import com.ralvalor.appserver.IAppServerConfiguration;
import com.ralvalor.appserver.ServerCallbackClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class RequestMonitorValve extends ValveBase {

    private IAppServerConfiguration serverConfig;
    private IdleTimer idleTimer;
    /**
     * Stays null unless both callback settings are non-null; the timer then only tracks state
     * without reporting it.
     */
    private ServerCallbackClient serverCallbackClient;
    private Thread monitorThread;

    public RequestMonitorValve(IAppServerConfiguration config) throws ServletException {
        init(config);
    }

    public void invoke(Request request, Response response) throws IOException, ServletException {

        // Stamping happens before the request is passed on, so even a slow or failing request
        // counts as activity.
        idleTimer.notifyRequestReceived();

        Valve nextValve = getNext();
		if (nextValve != null) {
			nextValve.invoke(request, response);
		}
    }

    public void init(IAppServerConfiguration config) throws ServletException {

        if( config.getServerCallbackAuthToken() != null &&
            config.getServerCallbackUrl() != null) {

            this.serverCallbackClient = new ServerCallbackClient(config.getServerCallbackUrl(), config.getServerCallbackAuthToken());
        }

        // The timeout and interval are both the status interval, which meets the constructor's
        // rule that the timeout is not shorter than the interval; the handler's callbacks do
        // nothing.
        idleTimer = new IdleTimer(config.getStatusInterval(), config.getStatusInterval(), serverCallbackClient, new IdleTimeoutHandler() {
            public void enterIdleState(long idleTimeInSeconds) {

            }
            public void enterActiveState() {

            }
        });

        // The thread runs until the valve is destroyed, across stops and starts of its context.
        monitorThread = new Thread(idleTimer, "requestMonitor");
        monitorThread.start();
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        // An interrupt arriving while updateStatus runs stays pending, so the following sleep
        // throws at once and the thread still ends.
        monitorThread.interrupt();
        super.destroyInternal();
    }

   interface IdleTimeoutHandler
    {
        void enterIdleState(long idleTimeInSeconds);
        void enterActiveState();
    }

    static class IdleTimer implements Runnable
    {
        /**
         * Written by request threads and read by the monitor thread; volatile makes each new
         * timestamp visible across threads.
         */
        public volatile long lastRequestMillis;
        private int idleTimeoutSecs;
        private int statusIntervalSecs;
        private IdleTimeoutHandler timeoutHandler;
        /**
         * Volatile so request threads can read it without the lock and take the lock only when a
         * change to ACTIVE is needed.
         */
        private volatile ServerCallbackClient.State state = ServerCallbackClient.State.ACTIVE;
        private ServerCallbackClient callbackClient;
        /**
         * Repeat counts keyed by exception class name plus message; only the monitor thread
         * touches it, so a plain HashMap is used.
         */
        private Map<String,Integer> errors;

        /**
         *
         * @param idleTimeout = Seconds without a recorded active timestamp before the app is considered idle
         * @param statusInterval = Interval in seconds between state checks
         */
        IdleTimer(int idleTimeout,int statusInterval, ServerCallbackClient callbackClient, IdleTimeoutHandler timeoutHandler)
        {
            errors = new HashMap<String, Integer>();
            // A timeout shorter than the check interval is rejected with IllegalStateException;
            // equal values are accepted.
            if( idleTimeout < statusInterval) {
                throw new IllegalStateException("idleTimeout is less than statusInterval: this leads to time windows that can miss active states");
            }

            this.idleTimeoutSecs = idleTimeout;
            this.statusIntervalSecs = statusInterval;
            this.timeoutHandler = timeoutHandler;
            this.callbackClient = callbackClient;
            lastRequestMillis= System.currentTimeMillis();
        }

        /** record the current time */
        public void notifyRequestReceived()
        {
            lastRequestMillis= System.currentTimeMillis();
            // Lock-free check first; setState re-checks under the lock, so concurrent requests
            // fire enterActiveState only once.
            if (state != ServerCallbackClient.State.ACTIVE) {
                synchronized(this) {
                    setState(ServerCallbackClient.State.ACTIVE);
                }
            }
        }

        private long getIdleSeconds()
        {
            // time X last request
            long currentMillis = System.currentTimeMillis();

            long idleMillis = (currentMillis  - lastRequestMillis);

            // Integer division truncates, e.g. 59,999 ms gives 59 seconds.
            long idleSecs = (idleMillis / 1000);
            return idleSecs;
        }

        private synchronized void setState( ServerCallbackClient.State state) {

            // Handler callbacks run only on an actual change, and inside the lock, so they never
            // overlap one another.
            if( this.state != state) {
                this.state = state;
                if(timeoutHandler != null) {
                    if( state == ServerCallbackClient.State.IDLE) {
                        timeoutHandler.enterIdleState(getIdleSeconds());
                    }
                    else if ( state == ServerCallbackClient.State.ACTIVE) {
                        timeoutHandler.enterActiveState();
                    }
                    else {
                        // Any state other than IDLE or ACTIVE throws, but only when a handler is
                        // set.
                        throw new IllegalStateException();
                    }
                }
            }
        }

            public void run(){

                while(true)
                {
                    try {
                        long idleSecs = getIdleSeconds();

                        // The comparison is strict: with a 60-second timeout the state turns IDLE
                        // only once 61 whole seconds have passed since the last request.
                        if(idleSecs > idleTimeoutSecs) {
                            setState(ServerCallbackClient.State.IDLE);
                        }
                        else {
                            setState(ServerCallbackClient.State.ACTIVE);
                        }
                        if(this.callbackClient != null) {
                            // The state is reported on every pass, not only when it changes.
                            this.callbackClient.updateStatus(this.state);
                        }

                    }
                    catch (Exception e) {
                        Integer errorCount = errors.get(e.getClass().getName() + e.getMessage());
                        // Trace for one repeating error: counts null through 24 print a stack
                        // trace and store 1 through 25; at 25 a single notice is printed and 26
                        // stored; from then on nothing is printed or stored.
                        if(errorCount != null && errorCount >= 25) {
                             if(errorCount == 25) {
                                 System.err.println("Error is repeating, and will now be silent: " + e.getMessage());
                                 errors.put(e.getClass().getName() +  e.getMessage(), (errorCount == null ? 1 : errorCount + 1));
                             }
                        }
                        else {
                            e.printStackTrace();
                            errors.put(e.getClass().getName() +  e.getMessage(), (errorCount == null ? 1 : errorCount + 1));
                        }
                    }

                    // An interruption ends the loop, and with it the thread.
                    try {Thread.sleep(statusIntervalSecs * 1000);}
                    catch(InterruptedException ex){return;}
                }
            }

        }
}
