/*
 * A pool of the caller's own that reports its live figures to DataSourceStats.
 */
package com.ralvalor.jdbc;

import javax.sql.DataSource;

public interface StaxDataSource extends DataSource {

    int getNumActive();

    int getNumIdle();

    int getMaxActive();
}
