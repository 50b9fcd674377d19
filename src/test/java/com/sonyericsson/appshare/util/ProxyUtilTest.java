/*
 * Checks ProxyUtil.getAccessToken against accounts added to Robolectric's AccountManager. A token
 * is expected only when the Facebook account holds one of type ORDINARY. With no account, or with
 * only an OPEN_GRAPH token, the result must be null.
 */
package com.sonyericsson.appshare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.sonyericsson.appshare.StandIns;
import com.velnenor.facebook.proxy.api.FacebookProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the access token of the phone's Facebook account. */
@RunWith(RobolectricTestRunner.class)
public class ProxyUtilTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void tokenOfTheFacebookAccount() {
        StandIns.addFacebookAccount(context, FacebookProxy.TokenType.ORDINARY);
        assertEquals(StandIns.TOKEN, ProxyUtil.getAccessToken(context));
    }

    @Test
    public void noAccountOrATokenOfAnotherTypeGivesNull() {
        assertNull(ProxyUtil.getAccessToken(context));
        // The account now exists, but its token is stored under OPEN_GRAPH, so a lookup by the
        // ORDINARY type still finds nothing.
        StandIns.addFacebookAccount(context, FacebookProxy.TokenType.OPEN_GRAPH);
        assertNull(ProxyUtil.getAccessToken(context));
    }
}
