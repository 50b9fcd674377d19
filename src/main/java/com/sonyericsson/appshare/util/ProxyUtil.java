/*
 * Supplies the Facebook access token and the FacebookProxy used for Facebook requests. Tests can
 * replace either one through the static inject methods. When no token has been injected, the token
 * is fetched from AccountManager for the proxy's account type.
 */
package com.sonyericsson.appshare.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import com.velnenor.facebook.proxy.api.FacebookProxy;

import java.io.IOException;

/**
 * Class used to do the negotiation with the Facebook Proxy
 */
public class ProxyUtil {

    /**
     * Proxy injected by tests, used instead of a new one when set.
     */
    private static FacebookProxy sTestProxy;
    /**
     * Token injected by tests. While it is non-null, getAccessToken returns it without asking
     * AccountManager.
     */
    private static String sTestToken;



    public static String getAccessToken(Context context){
        String accessToken = null;
        if (sTestToken != null) {
            accessToken = sTestToken;
        } else {
            AccountManager am = AccountManager.get(context);
            Account account = new Account(".", FacebookProxy.AccountInfo.ACCOUNT_TYPE);
            AccountManagerFuture<Bundle> future
                    = am.getAuthToken(account, FacebookProxy.TokenType.ORDINARY, null, false, null, null);
            if (future != null) {
                try {
                    // If the request is cancelled, the authenticator fails or I/O fails, the
                    // message is logged at debug level and null is returned.
                    accessToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                } catch (OperationCanceledException e) {
                    LogUtils.logDebug(e.getMessage());
                } catch (AuthenticatorException e) {
                    LogUtils.logDebug(e.getMessage());
                } catch (IOException e) {
                    LogUtils.logDebug(e.getMessage());
                }
            }
        }
        return accessToken;
    }

    /**
     * Creates a new proxy on each call unless one was injected; an injected proxy is shared by
     * every caller.
     */
    public static FacebookProxy getProxy() {
        if (sTestProxy != null) {
            return sTestProxy;
        } else {
            return new FacebookProxy();
        }
    }

    public static void injectTestProxy(FacebookProxy proxy) {
        sTestProxy = proxy;
    }

    public static void injectTestToken(String token) {
        sTestToken = token;
    }
}
