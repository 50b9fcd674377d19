/*
 * Sends broadcasts through the application context and reads back the toast that the receiver
 * shows. toastFor clears the recorded toasts, sends the intent, then idles the main looper so that
 * the receiver runs before the latest toast is read. Each assertion therefore sees only its own
 * broadcast, and a null toast means the receiver showed nothing.
 */
package com.sonyericsson.appshare.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the result broadcast, delivered to DialogReceiver as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class DialogReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String toastFor(Intent intent) {
        ShadowToast.reset();
        context.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper. Without idling it, the receiver would not
        // have run, and the toast read next would be null.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String toastForResult(int result) {
        return toastFor(new Intent(DialogReceiver.ACTION_SHOW_RESULT)
                .putExtra(DialogReceiver.EXTRAS_RESULT, result));
    }

    @Test
    public void eachResultCodeShowsItsOwnString() {
        assertEquals("The app was shared", toastForResult(DialogReceiver.EXTRAS_VALUE_SUCCESS));
        assertEquals("The app could not be shared",
                toastForResult(DialogReceiver.EXTRAS_VALUE_FAILURE));
        assertEquals("Could not connect. Check your connection and try again",
                toastForResult(DialogReceiver.EXTRAS_VALUE_CONNECTION_PROBLEM));
    }

    @Test
    public void unknownCodeAndOtherActionShowNothing() {
        // 7 is none of the three defined result codes, and the test expects it to produce no toast
        // at all.
        assertNull(toastForResult(7));
        assertNull(toastFor(new Intent("other.ACTION")
                .putExtra(DialogReceiver.EXTRAS_RESULT, DialogReceiver.EXTRAS_VALUE_SUCCESS)));
    }

    @Test
    public void missingResultReadsAsFailure() {
        // With no EXTRAS_RESULT extra, the receiver is expected to show the failure text rather
        // than ignore the broadcast.
        assertEquals("The app could not be shared",
                toastFor(new Intent(DialogReceiver.ACTION_SHOW_RESULT)));
    }
}
