/*
 * Drives ShareService end to end. It builds the service with Robolectric, runs one start command,
 * drains the service's worker looper and then the main looper, and inspects the broadcasts and
 * toast that result. The servers in StandIns are shared across the JVM and keep state between
 * tests. Tests therefore compare link counts before and after, and read the last link or record
 * rather than a fixed index. noAccountFails relies on no Facebook account being left over from an
 * earlier test.
 */
package com.sonyericsson.appshare.backend.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sonyericsson.appshare.StandIns;
import com.sonyericsson.appshare.backend.DialogReceiver;
import com.velnenor.facebook.proxy.api.FacebookProxy;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: a share, from the intent to the toast, against the two server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    /** Starts ShareService as Android does and waits for its worker and the result broadcast. */
    private List<Intent> share(Intent intent) {
        ShadowToast.reset();
        // startCommand(0, 1) hands the intent to the IntentService, which queues it on its own
        // looper instead of handling it at once.
        ShareService service = Robolectric.buildIntentService(ShareService.class, intent)
                .create().startCommand(0, 1).get();
        // The worker looper is IntentService's private field, read by reflection. Idling it runs
        // the share. Idling the main looper afterwards delivers the result broadcast, so the toast
        // exists when it is read.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds every broadcast sent during this test, so result() can insist on exactly
        // one.
        return shadowOf(context).getBroadcastIntents();
    }

    private static Intent shareIntent(String packageName) {
        return new Intent(ShareService.ACTION_SHARE)
                .putExtra(ShareService.EXTRAS_PKG_NAME, packageName)
                .putExtra(ShareService.EXTRAS_COMMENT, "Worth a look");
    }

    private static int result(List<Intent> broadcasts) {
        assertEquals(1, broadcasts.size());
        assertEquals(DialogReceiver.ACTION_SHOW_RESULT, broadcasts.get(0).getAction());
        // With -1 as the default, a missing extra fails both the 0 and the 1 checks.
        return broadcasts.get(0).getIntExtra(DialogReceiver.EXTRAS_RESULT, -1);
    }

    @Test
    public void sharePostsTheLinkRecordsItAndShowsSuccess() throws Exception {
        StandIns.addFacebookAccount(context, FacebookProxy.TokenType.ORDINARY);
        int linksBefore = StandIns.graph.links(StandIns.USER_ID).size();

        // Here 0 pairs with the success toast checked at the end, and 1 in the other tests pairs
        // with the failure toast.
        assertEquals(0, result(share(shareIntent(StandIns.PACKAGE))));

        List<JSONObject> links = StandIns.graph.links(StandIns.USER_ID);
        assertEquals(linksBefore + 1, links.size());
        JSONObject link = links.get(links.size() - 1);
        // The link is the market URL with the package name appended. The name comes from
        // WebServiceStandIn's catalogue, and the message comes from EXTRAS_COMMENT.
        assertEquals("https://market.android.com/details?id=" + StandIns.PACKAGE,
                link.getString("link"));
        assertEquals(StandIns.APP_NAME, link.getString("name"));
        assertEquals("Worth a look", link.getString("message"));
        // The share is also recorded with the web service, under the Graph user id that TOKEN maps
        // to (1001 here).
        Map<String, String> record = StandIns.webService.records.get(
                StandIns.webService.records.size() - 1);
        assertEquals(StandIns.USER_ID, record.get("userId"));
        assertEquals(StandIns.PACKAGE, record.get("pkgName"));
        assertEquals("The app was shared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownPackageIsNotPostedAndFails() {
        StandIns.addFacebookAccount(context, FacebookProxy.TokenType.ORDINARY);
        int linksBefore = StandIns.graph.links(StandIns.USER_ID).size();

        // com.example.unknown is not in the catalogue, so nothing may be posted and the link count
        // must stay the same.
        assertEquals(1, result(share(shareIntent("com.example.unknown"))));
        assertEquals(linksBefore, StandIns.graph.links(StandIns.USER_ID).size());
        assertEquals("The app could not be shared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAccountFails() {
        assertEquals(1, result(share(shareIntent(StandIns.PACKAGE))));
    }

    @Test
    public void noExtrasBroadcastsNothing() {
        // An intent without the package and comment extras should end with no broadcast and no
        // toast, unlike the failure cases, which do broadcast.
        assertTrue(share(new Intent(ShareService.ACTION_SHARE)).isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
