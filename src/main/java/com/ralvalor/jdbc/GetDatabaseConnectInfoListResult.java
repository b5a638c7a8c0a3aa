/*
 * The database API's answer for one logical database: its servers, read by XStream as an implicit
 * collection.
 */
package com.ralvalor.jdbc;

import java.util.List;

class GetDatabaseConnectInfoListResult {
    private List<DatabaseConnectInfo> infos;

    public List<DatabaseConnectInfo> getInfos() {
        return infos;
    }
}
