/*
 * Wraps a DataSource so that every connection it hands out is counted, timed and returned as a
 * ConnectionProxy, with the statistics published as a platform MBean. Each getConnection call
 * builds a fresh hook object whose onBefore and onAfter bracket the real acquisition. invoke runs
 * the hooks so that onAfter always follows onBefore. Failures are unwrapped, so callers see either
 * an SQLException or an unchecked exception.
 */
package com.ralvalor.jdbc;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

public class ManagedDataSource implements DataSource {

    private static Logger log = Logger.getLogger(ManagedDataSource.class.getName());

    private DataSource ds;
    private DataSourceStats mbean;
    
    ManagedDataSource(DataSource impl, DataSourceStats mbean) {
        this.ds = impl;
        this.mbean = mbean;
    }

    public static DataSource wrapAndRegister(String dsName, DataSource impl) {
        
        // If dsName contains characters that the ObjectName syntax forbids inside a quoted value,
        // construction fails below and the unwrapped pool is returned.
        String mbeanName = "net.renrivel:type=DataSource,name=\"" + dsName + "\"";
        
        try {
            DataSourceStats mbean = new DataSourceStats(impl);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = new ObjectName(mbeanName);
            // Any earlier MBean under the same name is removed first, and a failure, such as none
            // being registered, is ignored. So wrapping a data source again under the same name
            // replaces its statistics.
            try { mbs.unregisterMBean(objectName); } catch (Exception e) {}
            mbs.registerMBean(mbean, objectName);
            return new ManagedDataSource(impl, mbean);
        } catch (Exception e) {
            log.log(Level.WARNING,"failed to load mbean: " + mbeanName, e);
        }
        return impl;
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        try {
            return invoke(new GetConnectionInvocationBase() {
                public Connection invoke() throws Exception {
                    // The raw connection is wrapped so that its statements and its close are
                    // recorded against the same stats object.
                    return (Connection)ConnectionProxy.newInstance(mbean,ds.getConnection());
                }
            });
        } catch (InvocationTargetException e) {
            // Exceptions from the acquisition arrive wrapped by invoke. An SQLException is
            // rethrown as it is, and anything else becomes unchecked.
            Throwable cause = e.getCause();
            if (cause == null) {
                cause = e;
            }
            rethrowIf(SQLException.class,cause);
            throw throwRuntimeException(cause);
        } catch (Throwable e) {
            throw throwRuntimeException(e);
        }
    }

    @Override
    public Connection getConnection(final String username, final String password)
            throws SQLException {
        try {
            return invoke(new GetConnectionInvocationBase() {
                public Connection invoke() throws Exception {
                    return (Connection)ConnectionProxy.newInstance(mbean,ds.getConnection(username,password));
                }
            });
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause == null) {
                cause = e;
            }
            rethrowIf(SQLException.class,cause);
            throw throwRuntimeException(cause);
        }
    }
    
  /*
   * rethrows th if it is an instance of cls.
   */
  private <T extends Throwable> void rethrowIf(Class<T> cls, Throwable th) throws T {
      // Declared to throw T, so callers can rethrow the cause as an SQLException without wrapping
      // it.
      if (cls.isInstance(th)) {
          throw (T)th;
      }
  }

  /*
   * throws th as an unchecked exception.
   */
  private RuntimeException throwRuntimeException(Throwable th) {
      // Always throws. The RuntimeException return type only lets callers write throw
      // throwRuntimeException(...), so the compiler sees that the path ends.
      if (th instanceof RuntimeException) {
          throw (RuntimeException)th;
      }
      if (th instanceof Error) {
          throw (Error)th;
      }
      throw new RuntimeException(th);
  }

    private <T> T invoke(InvocationHooks<T> hooks) throws InvocationTargetException {

        Object o;
        try {
            // onAfter runs in finally even when onBefore or the acquisition fails. So every
            // attempt decrements the waiting gauge and is counted as a used connection.
            hooks.onBefore();
            try {
                // call the target method
                o = hooks.invoke(); 
            } catch (Exception e) {
                // Only Exception is wrapped; an Error from the target passes out unchanged after
                // onAfter has run.
                log.log(Level.SEVERE, "Error in proxy invoke", e);
                throw new InvocationTargetException(e);
            }
        } finally {
            hooks.onAfter();
        }
        return (T)o;
    }
    
    abstract class GetConnectionInvocationBase implements InvocationHooks<Connection> {
        /**
         * Per-call state: each getConnection creates its own hook instance, so concurrent calls
         * never share this start time.
         */
        long                                queueStartTime;
        
        // invoke on monitor before begin.
        public synchronized void onBefore() {
            this.queueStartTime = System.currentTimeMillis();
            mbean.incGettingConnection();
         }
        
        // invoke on monitor after end.
        public synchronized void onAfter() {
            mbean.gotConnection(System.currentTimeMillis() - queueStartTime);
            // Cleared to -1 once the wait has been reported.
            this.queueStartTime = -1;
        }


    }


    /**
     * This method and the ones below forward directly to the wrapped pool and record nothing.
     */
    @Override
    public int getLoginTimeout() throws SQLException {
        return ds.getLoginTimeout();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return ds.getLogWriter();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return ds.isWrapperFor(iface);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        ds.setLoginTimeout(seconds);
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        ds.setLogWriter(out);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return ds.unwrap(iface);
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return ds.getParentLogger();
    }

}
