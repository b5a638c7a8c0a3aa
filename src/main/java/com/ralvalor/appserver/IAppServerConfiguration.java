package com.ralvalor.appserver;

/**
 * The server's settings that the valves read.
 */
public interface IAppServerConfiguration {

    /**
     * URL of the hosting platform's callback server; null when none is configured.
     */
    String getServerCallbackUrl();

    /**
     * Token that this server presents to the callback server.
     */
    String getServerCallbackAuthToken();

    /**
     * Seconds between two status reports.
     */
    int getStatusInterval();
}
