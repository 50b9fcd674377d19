/*
 * Holds the log tag that the proxy API classes use.
 */
package com.velnenor.facebook.proxy.api;

public class Logging {

    public static final String LOG_TAG = "ProxyApi";
}
