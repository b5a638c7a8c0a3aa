/*
 * Wraps a JDBC connection in a dynamic proxy that reports to a DataSourceStats instance.
 * Statements created through the proxy are wrapped in StatementProxy so that their executions are
 * timed. Closing the proxy records how long the connection was held. All other calls pass straight
 * to the real connection.
 */
package com.ralvalor.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

class ConnectionProxy implements InvocationHandler {
   
    private static Logger                  log                                    = Logger.getLogger(ConnectionProxy.class.getName());
    
    private final static Set<String>        closeMethods=new HashSet<String>();
    static {
        closeMethods.add("close");
    }
    
    private final static Set<String>        statementMethods=new HashSet<String>();
    static {
            statementMethods.add("prepareCall");
            statementMethods.add("prepareStatement");
            statementMethods.add("createStatement");
    }
    
    private Connection target;
    private DataSourceStats mbean;
    private long startTime;
    private boolean closed;

    public ConnectionProxy(DataSourceStats mbean,Connection conn) {
        this.target = conn;
        this.mbean = mbean;
        this.startTime = System.currentTimeMillis();
    }
    
    public static Object newInstance(DataSourceStats mbean,Connection conn)  {
        // The proxy is defined in the real connection's class loader and implements the interface
        // list that ProxyHelper builds for Connection. The handler's clock starts when it is
        // constructed here.
        return Proxy.newProxyInstance(conn.getClass().getClassLoader(), ProxyHelper.getProxyInterfaceList(Connection.class),
            new ConnectionProxy(mbean, conn));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Statistics are recorded before delegating, so a close that then fails is still counted,
        // and a repeated close is not. Only the method name is matched, not its parameter types.
        if (closeMethods.contains(method.getName())) {
            if (!closed) {
                closed = true;
                processClose();
            }
            return ProxyHelper.invoke(target, method, args);
        } else if (statementMethods.contains(method.getName())) {
            Object value = ProxyHelper.invoke(target, method, args);
            if (value instanceof Statement) {
                return StatementProxy.newInstance(mbean, (Statement)value);
            }
            return value;
        } else {
            return ProxyHelper.invoke(target, method, args);
        }
    }
    
    private void processClose() {
        // Held time runs from proxy creation to close. For example, a proxy created at 1000 ms and
        // closed at 4500 ms adds 3500 to the active time.
        long elapsedTime = System.currentTimeMillis() - startTime;
        mbean.incActiveTime(elapsedTime);
        mbean.incClose();
    }
}
