package com.sonyericsson.appshare.backend.facebook;

import android.content.Context;

import com.sonyericsson.appshare.backend.webservice.AppInfoResponse;
import com.sonyericsson.appshare.backend.webservice.ServerMethodException;
import com.sonyericsson.appshare.backend.webservice.WebService;
import com.sonyericsson.appshare.backend.webservice.WebServiceFactory;
import com.sonyericsson.appshare.util.LogUtils;
import com.sonyericsson.appshare.util.ProxyUtil;
import com.velnenor.facebook.proxy.api.FacebookProxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles communication with the Facebook Graph.
 */
public class ShareManager {
    /**
     * These are sent as the result extra by ShareService, so they must match DialogReceiver's
     * success and failure values (0 and 1).
     */
    static final int SUCCESS = 0;
    static final int FAILURE = 1;

    private static final String JSON_FB_DATA_OBJECT_LABEL = "data";
    private static final String STR_GRAPH_URI = "me/links";

    private static final String STR_NAME = "name";
    private static final String STR_LINK = "link";
    private static final String STR_MESSAGE = "message";

    private static final String STR_BASE_MARKET_URI = "https://market.android.com/details?id=";
    private static final String METHOD_FQL = "fql";
    private static final String PARAMETER_QUERY = "q";
    /**
     * Stands in for missing response content, so parsing gives an empty array and a null id
     * instead of an exception.
     */
    private static final String JSON_STRING_WITH_EMPTY_ARRAY = "{\"data\":[]}";
    private static final String FQL_MY_ID = "SELECT uid FROM user WHERE uid=me()";

    private final String mPackageName;
    private final String mToken;
    private final String mComment;

    private final Context mContext;

    /**
     * Creates a new ShareManager instance.
     * @param context
     *            The context of the application
     * @param token
     *            The access token received from Facebook
     * @param packageName
     *            The package name of the application
     * @param comment
     *            An optional comment that is posted with the link
     */
    public ShareManager(Context context, String token, String packageName, String comment) {
        /*
         * Do not allow null values for accessToken and packageName
         */
        if (packageName == null || token == null) {
            // Token and package name are required. Context and comment are not checked here.
            throw new IllegalArgumentException("Failed to create ShareManager: "
                    + "pkgName=" + packageName + ", "
                    + "accessToken=" + token);
        }

        mContext = context;
        mComment = comment;
        mPackageName = packageName;
        mToken = token;
    }

    /**
     * Share the application using access token. In case of success also records
     * it in web service.
     * @return Integer
     *          FAILURE for failure and SUCCESS for Success.
     */
    public int shareApplicationLike() {
        // Stays FAILURE unless the post succeeds. A failed record in the web service does not
        // change the result.
        int returnStatus = FAILURE;

        WebService webService = WebServiceFactory.createWebService(mContext);

        if (webService != null) {
            boolean isAvailable = false;
            try {
                // An availability check that throws counts as unavailable, so nothing is posted.
                isAvailable = webService.isAppAvailable(mPackageName);
            } catch (ServerMethodException e) {
                e.printStackTrace();
            }

            if (isAvailable) {
                // A null name is allowed; the post then goes out without a name field.
                String appName = getApplicationName(webService, mPackageName);
                FacebookProxy facebookProxy = ProxyUtil.getProxy();
                returnStatus = postLinkToFacebook(facebookProxy, appName, mComment);
                // The share is recorded only after a successful post, and recording needs the
                // user's Facebook id first.
                if (returnStatus == SUCCESS) {
                    try {
                        String facebookId = getUserFacebookId(facebookProxy);
                        webService.record(facebookId, mPackageName);
                    } catch (ServerMethodException e) {
                        LogUtils.logError("Couldn't record share");
                    } catch (FacebookException e) {
                        LogUtils.logError("Couldn't record share, failed to get facebook Id from server");
                    }
                }
            } else {
                LogUtils.logInfo("Failed to share: pkgName=" + mPackageName);
            }
        } else {
            LogUtils.logInfo("Illegal argument: [null]");
        }

        return returnStatus;
    }

    /**
     * Fetches the name of the application from the web service.
     * @param webService
     * @param packageName
     * @return The application name, or null if it couldn't be fetched
     */
    protected String getApplicationName(WebService webService, String packageName) {
        String applicationName = null;
        try {
            AppInfoResponse appInfo = webService.getAppInfo(mPackageName);
            if (appInfo != null) {
                applicationName = appInfo.name;
            }
        } catch (ServerMethodException e) {
            LogUtils.logError("Couldn't get Application name from server");
        }

        return applicationName;
    }

    /**
     * Posts a market link to the application onto the user's Facebook links.
     * @param facebookProxy
     * @param appName
     * @param comment
     * @return SUCCESS if the post succeeded, otherwise FAILURE
     */
    protected int postLinkToFacebook(FacebookProxy facebookProxy, String appName, String comment) {
        // The package name is appended as the id parameter of the market details URI.
        String link = STR_BASE_MARKET_URI + mPackageName;

        int returnStatus = FAILURE;
        Map<String, String> params = new HashMap<String, String>();
        params.put(STR_LINK, link);

        if (appName != null) {
            params.put(STR_NAME, appName);
        }

        if (comment != null) {
            params.put(STR_MESSAGE, comment);
        }

        try {
            FacebookProxy.GraphResponse response = facebookProxy.post(STR_GRAPH_URI, params, mToken);
            // Both the proxy's success flag and HTTP 200 are required; any other status counts as
            // failure.
            if (response.success && response.responseCode == HttpURLConnection.HTTP_OK) {
                returnStatus = SUCCESS;
            }
        } catch (IOException e) {
            // Network errors are logged and reported as FAILURE rather than thrown.
            LogUtils.logInfo("Failed to share: pkgName=" + mPackageName);
        }

        return returnStatus;
    }

    /**
     * Queries Facebook for the id of the current user.
     * @param facebookProxy
     * @return The user's Facebook id, or null if the request didn't succeed
     */
    protected String getUserFacebookId(FacebookProxy facebookProxy) throws FacebookException {
        String facebookId = null;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put(PARAMETER_QUERY, FQL_MY_ID);
            FacebookProxy.GraphResponse response = facebookProxy.getGraphRequest(METHOD_FQL, params, null, mToken);
            // A non-200 or unsuccessful response is not an error here; the id is simply returned
            // as null.
            if (response.success && response.responseCode == HttpURLConnection.HTTP_OK) {
                String data = response.content;
                if (data == null) {
                    // Treat missing content as an empty data array
                    data = JSON_STRING_WITH_EMPTY_ARRAY;
                }
                JSONObject json = new JSONObject(data);
                JSONArray array = json.getJSONArray(JSON_FB_DATA_OBJECT_LABEL);
                // optJSONObject returns null for an empty array, so an empty result leaves the id
                // null.
                JSONObject first = array.optJSONObject(0);
                if (first != null) {
                    // A row without uid gives "0" rather than null.
                    facebookId = first.optString("uid", "0");
                }
            }

        } catch (MalformedURLException e) {
            // Network and JSON errors are all wrapped, so callers handle a single exception type.
            throw new FacebookException(e);
        } catch (IOException e) {
            throw new FacebookException(e);
        } catch (JSONException e) {
            throw new FacebookException(e);
        }

        return facebookId;
    }
}
