/*
 * Starts one WebServiceStandIn and one FacebookGraphStandIn per JVM and publishes their addresses
 * through system properties. It also adds a Facebook account with a token to Robolectric's
 * AccountManager. Test classes call start() from @BeforeClass. The synchronized null check turns
 * every later call into a no-op, so all test classes share the same servers and everything those
 * servers have recorded.
 */
package com.sonyericsson.appshare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.velnenor.facebook.proxy.api.FacebookProxy;

import java.io.IOException;
import java.util.Map;

import standin.FacebookGraphStandIn;
import standin.WebServiceStandIn;

/**
 * Starts the two server stand-ins once and points the settings at them. Call start() before
 * ServerMethod or FacebookProxy is loaded: both read their setting once. The phone's Facebook
 * account stands in as an account in Robolectric's AccountManager.
 */
public final class StandIns {
    public static final String PACKAGE = "com.example.notes";
    public static final String APP_NAME = "Notes";
    public static final String TOKEN = "token-1";
    public static final String USER_ID = "1001";

    public static WebServiceStandIn webService;
    public static FacebookGraphStandIn graph;

    public static synchronized void start() throws IOException {
        // webService doubles as the started flag. graph is assigned under the same lock, so a
        // caller that sees webService set also sees graph.
        if (webService == null) {
            webService = new WebServiceStandIn(Map.of(PACKAGE, APP_NAME));
            graph = new FacebookGraphStandIn(Map.of(TOKEN, USER_ID));
            // The properties are set only after both servers are listening, so they always hold
            // live addresses. The web address ends in /v1 and the Graph address ends in a slash.
            System.setProperty("appshare.backend.url", webService.baseUrl());
            System.setProperty("facebook.graph.url", graph.baseUrl());
        }
    }

    /** Adds the Facebook account, with TOKEN as its token of the given type. */
    public static void addFacebookAccount(Context context, String tokenType) {
        Account account = new Account(".", FacebookProxy.AccountInfo.ACCOUNT_TYPE);
        AccountManager accounts = AccountManager.get(context);
        accounts.addAccountExplicitly(account, null, null);
        // The token is stored under tokenType only. ProxyUtilTest relies on a token stored under
        // another type not being found.
        accounts.setAuthToken(account, tokenType, TOKEN);
    }

    private StandIns() {
    }
}
