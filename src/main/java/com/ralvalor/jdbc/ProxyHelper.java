/*
 * Builds the interface lists that the JDBC proxies implement, and calls their targets.
 */
package com.ralvalor.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ProxyHelper {

    /**
     * The proxy implements the JDBC interface named, and through it each interface it extends.
     */
    static Class<?>[] getProxyInterfaceList(Class<?> jdbcInterface) {
        return new Class<?>[] { jdbcInterface };
    }

    /**
     * Calls the method on the target and throws what the target threw, so that the proxy's
     * caller sees the driver's own exception.
     */
    static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
