/*
 * Exercises the FacebookProxy returned by ProxyUtil against FacebookGraphStandIn: conditional GETs
 * with an ETag, multipart uploads, profile pictures, and three refusals. The proxy field is
 * created per test instance, after @BeforeClass has set facebook.graph.url. The server keeps
 * uploads across tests, so the newest one is read from the end of the list.
 */
package com.velnenor.facebook.proxy.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sonyericsson.appshare.StandIns;
import com.sonyericsson.appshare.util.ProxyUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the Facebook proxy API from ProxyUtil, against the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookProxyTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    private final FacebookProxy proxy = ProxyUtil.getProxy();

    @Test
    public void graphRequestWithItsEtagSucceedsOnNotModified() throws Exception {
        FacebookProxy.GraphResponse first = proxy.getGraphRequest("me/links", null, null,
                StandIns.TOKEN);
        assertTrue(first.success);
        assertNotNull(first.etag);

        // Sending back the first ETag makes the server answer 304 as long as no link was posted in
        // between. The proxy is expected to treat 304 as success and return the same ETag.
        FacebookProxy.GraphResponse again = proxy.getGraphRequest("me/links", null, first.etag,
                StandIns.TOKEN);
        assertTrue(again.success);
        assertEquals(304, again.responseCode);
        assertEquals(first.etag, again.etag);
    }

    @Test
    public void postMultipartStreamsTheFile() throws Exception {
        byte[] file = new byte[3000];
        for (int i = 0; i < file.length; i++) {
            // Each value is i*7 cast to a byte. For example, i = 38 gives 266, stored as 10 (LF),
            // and i = 75 gives 525, stored as 13 (CR). The file therefore holds line-break bytes
            // that the multipart parser must keep inside the part.
            file[i] = (byte) (i * 7);
        }
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("message", "A photo");

        FacebookProxy.GraphResponse response = proxy.postMultipart("me/photos", fields, "source",
                new ByteArrayInputStream(file), StandIns.TOKEN);

        assertTrue(response.success);
        List<Map<String, byte[]>> uploads = StandIns.graph.uploads(StandIns.USER_ID);
        Map<String, byte[]> upload = uploads.get(uploads.size() - 1);
        // The server keys every part by its form name, so the file arrives under "source" next to
        // the message field.
        assertArrayEquals(file, upload.get("source"));
        assertEquals("A photo", new String(upload.get("message"), "utf-8"));
    }

    @Test
    public void profilePictureSizeFollowsTheType() throws Exception {
        // The rows are paired with PictureType.values() by position, so they must follow the
        // enum's declared order.
        int[][] sizes = {{50, 60}, {100, 120}, {200, 240}, {50, 50}};
        FacebookProxy.Datatype.PictureType[] types = FacebookProxy.Datatype.PictureType.values();
        for (int i = 0; i < types.length; i++) {
            Bitmap picture = proxy.getProfilePicture(StandIns.USER_ID, types[i]);
            assertEquals(types[i].name(), sizes[i][0], picture.getWidth());
            assertEquals(types[i].name(), sizes[i][1], picture.getHeight());
        }
    }

    @Test
    public void refusesMainThreadMissingTokenAndRejectedToken() throws Exception {
        AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
        // The thread is only named main. The test expects that name alone to make post throw
        // IllegalStateException, which the AtomicReference carries out of the thread.
        Thread main = new Thread(() -> {
            try {
                proxy.post("me/links", null, StandIns.TOKEN);
            } catch (Throwable e) {
                thrown.set(e);
            }
        }, "main");
        main.start();
        // join() also makes the value stored in thrown visible to this thread before it is read.
        main.join();
        assertTrue(thrown.get() instanceof IllegalStateException);

        // An empty token is expected to be refused with an exception, not sent.
        assertThrows(IllegalArgumentException.class,
                () -> proxy.getGraphRequest("me/links", null, null, ""));

        // unknown-token is not in the server's token map, so the server answers 400 with an error
        // object. The proxy is expected to return that as an unsuccessful response rather than
        // throw.
        FacebookProxy.GraphResponse rejected = proxy.post("me/links", null, "unknown-token");
        assertFalse(rejected.success);
        assertEquals(400, rejected.responseCode);
        assertTrue(rejected.content.contains("error"));
    }
}
