/*
 * Fetches an application's display name from the backend: getHttpMethod builds a GET request on
 * the package's info path, and handleResponse wraps the "name" from the reply's "appInfo" object
 * in an AppInfoResponse.
 */
package com.sonyericsson.appshare.backend.webservice;

import android.net.Uri;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

class AppInfo extends ServerMethod {
    /* Input parameters used for the server requests */
    private static final String IN_PARAM_LOCALE = "locale";
    private static final String IN_PARAM_OPERATOR_CODE = "operatorCode";

    /* Output parameters in the JSON response. */
    private static final String OUT_OBJECT_APP_INFO = "appInfo";
    private static final String OUT_PARAM_NAME = "name";

    /* The URL used for backend communication */
    private static final String URL = BASE_URL + "/apps/google/{pkgName}/info";
    
    /** The following class attributes are used as input parameters for the server method. */
    private final String mPkgName;
    private final String mLocale;
    private final String mOperatorCode;

    public AppInfo(AbstractHttpClient httpClient, String pkgName, String locale, String operatorCode) {
        super(httpClient);
        mPkgName = pkgName;
        mLocale = locale;
        mOperatorCode = operatorCode;
    }

    @Override
    protected HttpUriRequest getHttpMethod() {
        // The package name goes into the path, while locale and operator code are added as encoded
        // query parameters.
        String fullUrl = URL.replace("{pkgName}", mPkgName);
        Uri uri = Uri.parse(fullUrl).buildUpon()
                .appendQueryParameter(IN_PARAM_LOCALE, mLocale)
                .appendQueryParameter(IN_PARAM_OPERATOR_CODE, mOperatorCode)
                .build();
        return new HttpGet(uri.toString());
    }

    @Override
    protected AppInfoResponse handleResponse(JSONObject json) throws JSONException {
        // Both lookups are strict: a reply lacking "appInfo" or its "name" throws JSONException,
        // which ServerMethod.execute wraps in ServerMethodException. The package name in the
        // result is the one requested, not one read from the reply.
        JSONObject appInfo = json.getJSONObject(OUT_OBJECT_APP_INFO);
        return new AppInfoResponse(mPkgName, appInfo.getString(OUT_PARAM_NAME));
    }
}
