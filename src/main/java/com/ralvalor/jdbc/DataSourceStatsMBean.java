/*
 * The management interface of DataSourceStats: the attributes that a registered data source shows
 * under net.renrivel:type=DataSource,name="...".
 */
package com.ralvalor.jdbc;

public interface DataSourceStatsMBean {

    long getUsedConnections();

    long getQueuedTime();

    long getQueueSize();

    long getActiveTime();

    long getActiveConnections();

    long getIdleConnections();

    long getOpenDBConnections();

    long getAvailConnections();

    long getQueryCount();

    long getQueryErrors();

    long getQueryTime();

    long getSlowQuery10sec();

    long getSlowQuery1min();

    long getSlowQuery1sec();

    long getClosedConnections();

    long getUnclosedConnections();
}
