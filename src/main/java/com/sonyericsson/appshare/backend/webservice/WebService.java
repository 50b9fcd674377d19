package com.sonyericsson.appshare.backend.webservice;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Communicates with the backend web service.
 */
public class WebService {

    private static final String OPERATOR_CODE_TMO_US = "310260";
    private static final String ERROR_MESSAGE_NETWORK_OPERATOR = "The network operator string mustn't be " +
            "an empty string (or null)";
    private static final int DENSITY_XHDPI = 0;
    private static final int DENSITY_HDPI = 1;
    private static final int DENSITY_MDPI = 2;

    protected final Context mContext;
    private final String mLocale;
    private final String mNetworkOperator;
    private final String mMcc;
    private final int mDensity;
    private final AbstractHttpClient mHttpClient;

    /**
     * Creates an instance of WebService.
     *
     * @param context the context in which this service will run in.
     */
    public WebService(Context context) {
        // Locale, operator code, MCC and density are read once here; later changes on the device
        // are not seen by this instance.
        mContext = context;

        mLocale = Locale.getDefault().toString();

        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();

        // A value under three characters cannot hold an MCC, so it is replaced as well; from here
        // the operator code always has at least three characters.
        if (networkOperator == null || networkOperator.length() < 3) {
            // Fall back to a default operator code when none is available
            networkOperator = OPERATOR_CODE_TMO_US;
        }
        mNetworkOperator = networkOperator;

        // The first three digits are the MCC; the length check above keeps substring in range.
        mMcc = mNetworkOperator == null ? null : mNetworkOperator.substring(0, 3);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Server codes: xhdpi 0, hdpi 1, mdpi 2. Any other density, low or above xhigh, is sent as
        // hdpi.
        switch (displayMetrics.densityDpi) {
        case DisplayMetrics.DENSITY_HIGH:
            mDensity = DENSITY_HDPI;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            mDensity = DENSITY_MDPI;
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            mDensity = DENSITY_XHDPI;
            break;
        default:
            mDensity = DENSITY_HDPI;
        }

        // One client serves every request made through this instance.
        mHttpClient = new DefaultHttpClient();
    }

    /**
     * Run before each request; throws when the operator code or MCC is empty.
     */
    private void verifyNetworkOperatorCode() throws ServerMethodException {
        if (mNetworkOperator == null || mNetworkOperator.length() == 0 || mMcc == null
                || mMcc.length() == 0) {
            throw new ServerMethodException(new Exception(ERROR_MESSAGE_NETWORK_OPERATOR));
        }
    }

    /**
     * Returns true if an app with the packageMame <i>exists</i> in the service's database.
     *
     * @param packageName the package name to check.
     * @return true if an app exists with that packageName in the server's database.
     * @throws ServerMethodException for any error.
     */
    public boolean isAppAvailable(String packageName) throws ServerMethodException {
        verifyNetworkOperatorCode();
        AppAvailability appAvailability = new AppAvailability(mHttpClient, packageName, mLocale,
                mNetworkOperator, Build.VERSION.SDK, Build.DEVICE);
        Object result = appAvailability.execute();
        // A null result counts as not available.
        return result != null ? (Boolean) result : false;
    }

    /**
     * Returns an AppInfoResponse object that contains the app information and screenshots that
     * exist in the server.
     *
     * @param packageName the package name of the app to check.
     * @return the AppInfoResponse if packageName exists in the server's database, or null if
     *         not.
     * @throws ServerMethodException for any error.
     */
    public AppInfoResponse getAppInfo(String packageName) throws ServerMethodException {
        verifyNetworkOperatorCode();
        // This request sends neither SDK version nor device name.
        AppInfo appInfo = new AppInfo(mHttpClient, packageName, mLocale, mNetworkOperator);
        return (AppInfoResponse) appInfo.execute();
    }

    /**
     * Informs the service that an app was viewed/shared by a user. Pass the user's facebook id as
     * <i>userId</i>
     * if you want to this user to appear in the server's database. Pass null if you want to record
     * an anonymous sharing.
     *
     * @param userId the user's facebook id. Pass null if you want to record an anonymous sharing.
     * @param appId  the app's package name.
     * @throws ServerMethodException for any error.
     */
    public void record(String userId, String appId) throws ServerMethodException {
        verifyNetworkOperatorCode();
        // Only this call also sends the density code.
        Record record = new Record(mHttpClient, userId, appId, mLocale,
                mNetworkOperator, Build.VERSION.SDK, mDensity, Build.DEVICE);
        record.execute();
    }
}
