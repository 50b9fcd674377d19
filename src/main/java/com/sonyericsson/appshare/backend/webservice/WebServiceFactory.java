package com.sonyericsson.appshare.backend.webservice;

import android.content.Context;

/**
 * WebServiceFactory is used to obtain an instance of a class that allows the use of the
 * backend's web services.
 */
public class WebServiceFactory {

    /**
     * This static field is only supposed to be non null if you inject a WebService instance at
     * some point. This is done mainly for test porpuses.
     */
    private static WebService sWebService;

    /**
     * Obtains an instance of WebService to be used by the caller.
     * @param context is the Context instance that will be used by created instances
     *     (i.e. WebService).
     * @return the a WebService instance to be used by the app, or null if context is null.
     */
    public static WebService createWebService(Context context) {
        WebService ws = null;
        // An injected instance wins over context, so it is returned even when context is null.
        if (sWebService != null) {
            // Injected test object
            ws = sWebService;
        } else {
            if (context != null) {
                // Otherwise each call builds a new WebService.
                ws = new WebService(context);
            }
        }
        return ws;
    }

    /**
     * For test porpuses only. Inject a WebService into the factory, and every call you make to
     * this factory will return whatever object you have previously injected.
     * @param ws the WebService you want to inject in the factory.
     */
    public static void setMockedWebService(WebService ws) {
        // Pass null to go back to creating real instances.
        sWebService = ws;
    }

}
