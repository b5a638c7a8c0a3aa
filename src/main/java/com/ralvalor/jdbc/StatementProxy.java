/*
 * Wraps a JDBC statement in a dynamic proxy that times every execute-family call and reports its
 * duration and outcome to DataSourceStats. Results of getConnection are wrapped in a new
 * ConnectionProxy, so a connection reached from a statement is tracked too. All other calls pass
 * straight through.
 */
package com.ralvalor.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

class StatementProxy implements InvocationHandler {
   
    private static Logger                  log                                    = Logger.getLogger(StatementProxy.class.getName());
    
    private final static Set<String>        executeMethods=new HashSet<String>();
    static {
        executeMethods.add("execute");
        executeMethods.add("executeBatch");
        executeMethods.add("executeQuery");
        executeMethods.add("executeUpdate");
    }
    
    private final static Set<String>        getConnectionMethods=new HashSet<String>();
    static {
        getConnectionMethods.add("getConnection");
    }
    
    private Statement target;
    private DataSourceStats mbean;

    private StatementProxy(DataSourceStats mbean,Statement stmt) {
        this.target = stmt;
        this.mbean = mbean;
    }
    
    public static Object newInstance(DataSourceStats mbean,Statement stmt)  {
        // The same interface list, built by ProxyHelper from CallableStatement, is used whatever
        // kind of statement is wrapped.
        return Proxy.newProxyInstance(stmt.getClass().getClassLoader(), ProxyHelper.getProxyInterfaceList(CallableStatement.class),
            new StatementProxy(mbean, stmt));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Matching is by name only, so every overload of execute, executeQuery, executeUpdate and
        // executeBatch is timed.
        if (executeMethods.contains(method.getName())) {
            return processExecute(proxy, method, args);
            
        } else if (getConnectionMethods.contains(method.getName())) {
            Object result = ProxyHelper.invoke(target, method, args);
            if (result instanceof Connection) {
                // The new ConnectionProxy starts its own clock, so its active time counts from
                // this call rather than from when the connection was opened.
                return ConnectionProxy.newInstance(mbean, (Connection)result);
            }
            return result;
            
        } else {
            return ProxyHelper.invoke(target, method, args);
        }
    }
    
    private Object processExecute(Object proxy, Method method, Object[] args) throws Throwable {
        long start = System.currentTimeMillis();
        boolean error = false;
        // The finally block records the call even when it throws, and error is set only on that
        // path. For example, a call that fails after 1500 ms adds 1500 ms, one query, one error
        // and one slow-1-sec count.
        try {
            return ProxyHelper.invoke(target, method, args);
        } catch (Throwable th) {
            error = true;
            throw th;
        } finally {
            long elapsed = System.currentTimeMillis() - start;
            mbean.statementExecuted(elapsed,error);
        }
    }
}
