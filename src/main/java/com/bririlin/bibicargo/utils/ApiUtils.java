package com.bririlin.bibicargo.utils;

public class ApiUtils {

    /**
     * The backend's base URL: the system property "api.host", by default this machine's port 8080.
     */
    public static String getHost() {
        return System.getProperty("api.host", "http://localhost:8080");
    }
}
