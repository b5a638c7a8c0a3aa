/*
 * Collects connection-pool and query statistics for one data source and exposes them as an MBean.
 * The proxies and the managed data source push events in through incGettingConnection,
 * gotConnection, incActiveTime, incClose and statementExecuted, which update lock-free atomic
 * counters that the getters read back. Live pool figures (active, idle and maximum connections)
 * are not stored here. They are pulled on demand from the wrapped pool through a small adapter
 * chosen at construction.
 */
package com.ralvalor.jdbc;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

public class DataSourceStats implements DataSourceStatsMBean {

    private static Logger logger = Logger.getLogger(DataSourceStats.class
            .getName());

    private BasicDataSourceStats basicDSStats;

    /**
     * Number of callers currently waiting for a connection. incGettingConnection raises it and
     * gotConnection lowers it, so it is a gauge rather than a running total.
     */
    private AtomicLong queuedGauge = new AtomicLong();
    /**
     * The wait-time, active-time and query-time counters accumulate milliseconds, and the rest
     * count events. All of them only ever grow, because nothing here resets them.
     */
    private AtomicLong activatedCounter = new AtomicLong();
    private AtomicLong closedCounter = new AtomicLong();
    private AtomicLong getConnWaitTimeCounter = new AtomicLong();
    private AtomicLong activeTimeCounter = new AtomicLong();

    private AtomicLong queryTimeCounter = new AtomicLong();
    private AtomicLong queryErrorCounter = new AtomicLong();
    private AtomicLong queryCounter = new AtomicLong();
    private AtomicLong slowQuery1SecCounter = new AtomicLong();
    private AtomicLong slowQuery10SecCounter = new AtomicLong();
    private AtomicLong slowQuery1MinCounter = new AtomicLong();
    
    /**
     * The adapter is chosen by the runtime type of the pool. Any other DataSource gets the nil
     * adapter, whose figures are all -1.
     */
    DataSourceStats(DataSource ds) {
        if (ds instanceof BasicDataSource) {
            basicDSStats = new BasicDataSourceStatsImpl((BasicDataSource) ds);
        } else if (ds instanceof StaxDataSource) {
            basicDSStats = new StaxDataSourceStatsImpl((StaxDataSource) ds);
        } else {
            basicDSStats = new NilDataSourceStatsImpl();
        }
    }

    @Override
    public long getUsedConnections() {
        return activatedCounter.get();
    }

    @Override
    public long getQueuedTime() {
        return getConnWaitTimeCounter.get();
    }

    @Override
    public long getQueueSize() {
        return queuedGauge.get();
    }

    @Override
    public long getActiveTime() {
        return activeTimeCounter.get();
    }

    @Override
    public long getActiveConnections() {
        return basicDSStats.getNumActive();
    }

    @Override
    public long getIdleConnections() {
        return basicDSStats.getNumIdle();
    }

    @Override
    public long getOpenDBConnections() {
        // With the nil adapter both parts are -1, so this reports -2.
        return getActiveConnections() + getIdleConnections();
    }

    @Override
    public long getAvailConnections() {
        int max = basicDSStats.getMaxActive();
        int numActive = basicDSStats.getNumActive();
        // A negative figure means the value is unknown, so -1 is returned instead of a difference.
        // For example, a maximum of 20 with 5 active gives 15.
        if (max >= 0 && numActive >= 0) {
            return max - numActive;
        }
        return -1;
    }

    @Override
    public long getQueryCount() {
        return queryCounter.get();
    }

    @Override
    public long getQueryErrors() {
        return queryErrorCounter.get();
    }

    @Override
    public long getQueryTime() {
        return queryTimeCounter.get();
    }

    @Override
    public long getSlowQuery10sec() {
        return slowQuery10SecCounter.get();
    }

    @Override
    public long getSlowQuery1min() {
        return slowQuery1MinCounter.get();
    }

    @Override
    public long getSlowQuery1sec() {
        return slowQuery1SecCounter.get();
    }

    @Override
    public long getClosedConnections() {
        return closedCounter.get();
    }

    @Override
    public long getUnclosedConnections() {
        // Derived from two running totals. For example, 10 connections handed out and 7 closed
        // gives 3.
        return getUsedConnections() - getClosedConnections();
    }

    public void incClose() {
        closedCounter.incrementAndGet();
    }
    
    public void incGettingConnection() {
        queuedGauge.incrementAndGet();
    }
    
    /**
     * Called once per acquisition attempt. waitTime is the number of milliseconds spent obtaining
     * the connection, and it is added to the total wait.
     */
    public void gotConnection(long waitTime) {
        queuedGauge.decrementAndGet();
        activatedCounter.incrementAndGet();
        getConnWaitTimeCounter.addAndGet(waitTime);
    }
    
    public void incActiveTime(long elapsed) {
        activeTimeCounter.addAndGet(elapsed);
    }
    
    public void statementExecuted(long elapsed, boolean error) {
        queryTimeCounter.addAndGet(elapsed);
        queryCounter.incrementAndGet();
        if (error) {
            queryErrorCounter.incrementAndGet();
        }
        // Thresholds are in milliseconds and are checked independently, so the buckets are
        // cumulative. A 12000 ms query counts under 1 sec and 10 sec but not under 1 min.
        if ( elapsed >= 1000) {
            slowQuery1SecCounter.incrementAndGet();
        }
        if (elapsed >= 10000) {
            slowQuery10SecCounter.incrementAndGet();
        }
        if (elapsed >= 60000) {
            slowQuery1MinCounter.incrementAndGet();
        }
    }
    
    /**
     * Adapter over the pool's live figures, so the getters above need not know which pool
     * implementation is underneath.
     */
    interface BasicDataSourceStats {
        int getNumActive();

        int getNumIdle();

        int getMaxActive();
    }

    class BasicDataSourceStatsImpl implements BasicDataSourceStats {
        private BasicDataSource ds;

        public BasicDataSourceStatsImpl(BasicDataSource ds) {
            this.ds = ds;
        }

        @Override
        public int getNumActive() {
            return ds.getNumActive();
        }

        @Override
        public int getNumIdle() {
            return ds.getNumIdle();
        }

        @Override
        public int getMaxActive() {
            return ds.getMaxActive();
        }
    }

    class StaxDataSourceStatsImpl implements BasicDataSourceStats {
        private StaxDataSource ds;

        public StaxDataSourceStatsImpl(StaxDataSource ds) {
            this.ds = ds;
        }

        @Override
        public int getNumActive() {
            return ds.getNumActive();
        }

        @Override
        public int getNumIdle() {
            return ds.getNumIdle();
        }

        @Override
        public int getMaxActive() {
            return ds.getMaxActive();
        }
    }

    /**
     * Fallback for pools whose type is not recognised. Returning -1 signals that a figure is
     * unavailable.
     */
    class NilDataSourceStatsImpl implements BasicDataSourceStats {
        public NilDataSourceStatsImpl() {
        }

        @Override
        public int getNumActive() {
            return -1;
        }

        @Override
        public int getNumIdle() {
            return -1;
        }

        @Override
        public int getMaxActive() {
            return -1;
        }
    }

}
