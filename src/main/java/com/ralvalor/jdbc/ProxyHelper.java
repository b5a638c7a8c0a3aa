/*
 * Builds the interface lists that the JDBC proxies implement.
 */
package com.ralvalor.jdbc;

class ProxyHelper {

    /**
     * The proxy implements the JDBC interface named, and through it each interface it extends.
     */
    static Class<?>[] getProxyInterfaceList(Class<?> jdbcInterface) {
        return new Class<?>[] { jdbcInterface };
    }
}
