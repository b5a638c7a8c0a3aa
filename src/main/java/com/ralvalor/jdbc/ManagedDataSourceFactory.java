/*
 * JNDI object factory that hands an application the pool that Tomcat's BasicDataSourceFactory
 * builds from a Resource, wrapped by ManagedDataSource so that its statistics are published.
 */
package com.ralvalor.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp.BasicDataSourceFactory;

public class ManagedDataSourceFactory extends BasicDataSourceFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
            throws Exception {
        Object pool = super.getObjectInstance(obj, name, nameCtx, environment);
        if (pool instanceof DataSource) {
            return ManagedDataSource.wrapAndRegister(String.valueOf(name), (DataSource) pool);
        }
        return pool;
    }
}
