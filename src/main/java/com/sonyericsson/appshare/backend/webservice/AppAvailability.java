/*
 * Asks the backend whether a package can be shared, as one ServerMethod: getHttpMethod builds a
 * GET request, and handleResponse turns the reply into a Boolean. That reply's status has already
 * been checked.
 */
package com.sonyericsson.appshare.backend.webservice;

import android.net.Uri;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

class AppAvailability extends ServerMethod {
    
    /* Input parameters used for the server requests */
    private static final String IN_PARAM_LOCALE = "locale";
    private static final String IN_PARAM_OPERATOR_CODE = "operatorCode";
    private static final String IN_PARAM_ANDROID_VERSION = "androidVersion";
    private static final String IN_PARAM_PHONE_NAME = "phoneName";
    
    /* Output parameters in the JSON response. */
    private static final String OUT_PARAM_AVAILABLE = "available";
    
    /**
     * getHttpMethod fills the {pkgName} placeholder before it adds the query parameters.
     */
    private static final String URL = BASE_URL + "/apps/google/{pkgName}/availability";
    
    private final String mPkgName;
    private final String mLocale;
    private final String mOperatorCode;
    private final String mAndroidVersion;
    private final String mPhoneName;    

    AppAvailability(AbstractHttpClient httpClient, String pkgName, String locale, String operatorCode, 
                    String androidVersion, String phoneName) {
        super(httpClient);
        mPkgName = pkgName;
        mLocale = locale;
        mOperatorCode = operatorCode;
        mAndroidVersion = androidVersion;
        mPhoneName = phoneName;
    }

    @Override
    protected HttpUriRequest getHttpMethod() {
        String fullUrl = URL.replace("{pkgName}", mPkgName);
        // Query values are appended in a fixed order and encoded by the Uri builder, so for
        // package "com.a.b" and locale "en_US" the request goes to BASE_URL +
        // "/apps/google/com.a.b/availability?locale=en_US&operatorCode=...".
        Uri uri = Uri.parse(fullUrl).buildUpon()
                .appendQueryParameter(IN_PARAM_LOCALE, mLocale)
                .appendQueryParameter(IN_PARAM_OPERATOR_CODE, mOperatorCode)
                .appendQueryParameter(IN_PARAM_ANDROID_VERSION, mAndroidVersion)
                .appendQueryParameter(IN_PARAM_PHONE_NAME, mPhoneName)
                .build();
        return new HttpGet(uri.toString());
    }

    @Override
    protected Boolean handleResponse(JSONObject json) throws JSONException {
        // A reply with no "available" field, or with a value that can't be read as a boolean,
        // yields false rather than an exception.
        return json.optBoolean(OUT_PARAM_AVAILABLE, false);
    }

}
