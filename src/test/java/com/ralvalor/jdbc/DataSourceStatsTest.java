/*
 * Checks the DataSourceStats counters without a database. Every DataSource and Statement here is a
 * dynamic proxy whose methods throw SQLException, so only the counting done by DataSourceStats and
 * StatementProxy is exercised.
 */
package com.ralvalor.jdbc;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.Test;

public class DataSourceStatsTest {

    /**
     * Builds a proxy implementing the single interface given, with every call routed to the
     * handler.
     */
    static <T> T fake(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    /**
     * Proxy also routes toString, equals and hashCode through the handler, so even those throw on
     * these fakes.
     */
    static final InvocationHandler FAILING = new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            throw new SQLException("failed");
        }
    };

    @Test
    public void slowQueryBucketsAreCumulative() {
        DataSourceStats stats = new DataSourceStats(fake(DataSource.class, FAILING));
        stats.statementExecuted(12000, false);
        stats.statementExecuted(999, false);
        // 12000 lands in the 1-second and 10-second buckets but not the 1-minute one; 999 lands in
        // none, so the 1-second count stays 1.
        assertEquals(1, stats.getSlowQuery1sec());
        assertEquals(1, stats.getSlowQuery10sec());
        assertEquals(0, stats.getSlowQuery1min());
        assertEquals(2, stats.getQueryCount());
        // The total time is the sum of both executions: 12000 + 999 = 12999.
        assertEquals(12999, stats.getQueryTime());
    }

    @Test
    public void aFailingStatementCountsAsAnError() {
        DataSourceStats stats = new DataSourceStats(fake(DataSource.class, FAILING));
        Statement statement = (Statement) StatementProxy.newInstance(stats, fake(Statement.class, FAILING));
        try {
            // The AssertionError thrown next is an Error, not an Exception, so the empty catch
            // below cannot swallow it.
            statement.executeQuery("SELECT 1");
            throw new AssertionError("the statement did not fail");
        } catch (Exception e) {
        }
        // A statement that throws is still counted as a query, as well as an error.
        assertEquals(1, stats.getQueryCount());
        assertEquals(1, stats.getQueryErrors());
    }

    @Test
    public void figuresOfAnUnknownPoolAreUnknown() {
        DataSourceStats stats = new DataSourceStats(fake(DataSource.class, FAILING));
        // -1 stands for a pool whose figures cannot be read from a plain DataSource.
        assertEquals(-1, stats.getAvailConnections());
    }
}
