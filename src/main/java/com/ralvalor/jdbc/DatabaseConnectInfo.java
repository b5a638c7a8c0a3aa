/*
 * One server of a logical database, as the database API lists it: its address, port and type
 * (master or slave).
 */
package com.ralvalor.jdbc;

class DatabaseConnectInfo {
    private String address;
    private int port;
    private String type;

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getType() {
        return type;
    }
}
