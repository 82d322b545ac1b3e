/*
 * A singleton created eagerly that holds the server base URL and the Auth0 mode switch. Every API
 * call appends its endpoint path to the URL. Both values live only in memory for the life of the
 * process.
 */
package com.zenratra.keosklib.util;

/**
 * The module's settings. The host app sets them before it opens a screen.
 */
public class AppConfig {

    private static final AppConfig sInstance = new AppConfig();

    private String mServerUrl = "http://localhost:8080";
    private boolean mUseAuth0 = false;

    public static AppConfig getInstance() {
        return sInstance;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    /**
     * Give the URL without a trailing slash; AbstractGenericAPICall adds one before the endpoint
     * path.
     */
    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public boolean getUseAuth0() {
        return mUseAuth0;
    }

    public void setUseAuth0(boolean useAuth0) {
        mUseAuth0 = useAuth0;
    }
}
