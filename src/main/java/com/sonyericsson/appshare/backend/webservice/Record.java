/*
 * Reports to the backend that a user shared a package: getHttpMethod builds a form-encoded POST
 * carrying the user id, the package and device details, and handleResponse ignores the reply body.
 * ServerMethod alone decides success, checking the HTTP status and the reply's statusCode before
 * handleResponse runs.
 */
package com.sonyericsson.appshare.backend.webservice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

class Record extends ServerMethod {

    /* Input parameters used for the server requests */
    private static final String IN_PARAM_USER_ID = "userId";
    private static final String IN_PARAM_PKG_NAME = "pkgName";
    private static final String IN_PARAM_LOCALE = "locale";
    private static final String IN_PARAM_OPERATOR_CODE = "operatorCode";
    private static final String IN_PARAM_ANDROID_VERSION = "androidVersion";
    private static final String IN_PARAM_DENSITY = "density";
    private static final String IN_PARAM_PHONE_NAME = "phoneName";
    
    /* The URL used for backend communication */
    protected static final String URL = BASE_URL + "/recommendations/preferences/record";

    /**
     * androidApiLevel is sent under the "androidVersion" form key.
     */
    private final String userId, pkgName , locale, operatorCode, androidApiLevel, phoneName;
    private final int density;    

    public Record(AbstractHttpClient httpClient, String userId, String pkgName, String locale,
            String operatorCode, String androidApiLevel, int density, String phoneName) {
        super(httpClient);
        this.userId = userId;
        this.pkgName = pkgName;
        this.locale = locale;
        this.operatorCode = operatorCode;
        this.androidApiLevel = androidApiLevel;
        this.density = density;
        this.phoneName = phoneName;
    }

    @Override
    protected HttpUriRequest getHttpMethod() {
        HttpPost httpPost = new HttpPost(URL);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(IN_PARAM_USER_ID, userId));
        nameValuePairs.add(new BasicNameValuePair(IN_PARAM_PKG_NAME, pkgName));
        nameValuePairs.add(new BasicNameValuePair(IN_PARAM_LOCALE, locale));
        nameValuePairs.add(new BasicNameValuePair(IN_PARAM_OPERATOR_CODE, operatorCode));
        nameValuePairs.add(new BasicNameValuePair(IN_PARAM_ANDROID_VERSION, androidApiLevel));
        // The int density is sent as its decimal text, so 240 becomes the field density=240.
        nameValuePairs.add(new BasicNameValuePair(IN_PARAM_DENSITY, Integer.toString(density)));
        nameValuePairs.add(new BasicNameValuePair(IN_PARAM_PHONE_NAME, phoneName));
        
        try {
            // If building the entity throws UnsupportedEncodingException, the stack trace is
            // printed and null is returned in place of the request, which openServerStream then
            // hands to the HTTP client.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            httpPost = null;
            e.printStackTrace();
        }
        return httpPost;
    }

    @Override
    protected Void handleResponse(JSONObject json) {
        // Null is the only value a Void method can return. A reply with an error status never gets
        // here, because parseToJSON has already thrown for it.
        return null;
    }
    

}
