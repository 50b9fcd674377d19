package com.sonyericsson.appshare.backend.facebook;

import android.app.IntentService;
import android.content.Intent;

import com.sonyericsson.appshare.backend.DialogReceiver;
import com.sonyericsson.appshare.util.ProxyUtil;

/**
 * Service for handing Facebook share and like requests off the main thread.
 */
public class ShareService extends IntentService {
    /** Share action */
    public static final String ACTION_SHARE = "com.sonyericsson.appshare.SHARE";
    /** Extra field for package name */
    public static final String EXTRAS_PKG_NAME = "PKG_NAME";
    /** Extra field for comment */
    public static final String EXTRAS_COMMENT = "COMMENT";

    /**
     * Creates a new ShareService. Intents should then be delivered asynchronously to the service.
     */
    public ShareService() {
        // The name labels the worker thread. IntentService handles intents one at a time on that
        // thread, off the main thread.
        super("ShareService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_SHARE.equals(action)) {
            // Intents without extras end silently, with no result broadcast.
            if (intent.getExtras() == null) {
                return;
            }

            int operationResult = ShareManager.FAILURE;
            // Without an access token nothing is shared, but a failure result is still broadcast.
            String accessToken = ProxyUtil.getAccessToken(this);

            if (accessToken != null) {
                String currentSharePackage = intent.getExtras().getString(EXTRAS_PKG_NAME);
                String currentShareComment = intent.getExtras().getString(EXTRAS_COMMENT);

                // Unless a ShareManager has been set on the factory, a null package name makes
                // this throw IllegalArgumentException.
                ShareManager shareManager = ShareManagerFactory.createShareManager(this,
                        accessToken, currentSharePackage, currentShareComment);
                operationResult = shareManager.shareApplicationLike();
            }
            sendResultBroadcast(operationResult);
        }
    }

    /**
     * Sends out a broadcast with the result of the operation
     * @param result
     *            The result of the operation
     */
    protected void sendResultBroadcast(int result) {
        // DialogReceiver turns this broadcast into a toast, so the result must be one of its
        // EXTRAS_VALUE codes.
        Intent i = new Intent(DialogReceiver.ACTION_SHOW_RESULT);
        i.putExtra(DialogReceiver.EXTRAS_RESULT, result);
        sendBroadcast(i);
    }
}
