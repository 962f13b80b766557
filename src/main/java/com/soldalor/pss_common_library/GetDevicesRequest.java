package com.soldalor.pss_common_library;

/**
 * The request for the frames server's device list. The server's address is a setting, the system
 * property frames.server.url, so a run or a test can point the app at its own server.
 */
public class GetDevicesRequest {
    public static final String SERVER_URL_PROPERTY = "frames.server.url";
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080";

    public String getUrl() {
        String base = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        return (base.endsWith("/") ? base : base + "/") + "devices";
    }
}
