/*
 * Checks that logError writes two entries under AppShare: the message at ERROR level, then a stack
 * trace whose first frame is the calling test method. The last assertion requires LogUtils to
 * leave its own frames out of the trace.
 */
package com.sonyericsson.appshare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 6: logging under the tag AppShare. */
@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @Test
    public void errorIsFollowedByTheCallersStackTrace() {
        LogUtils.logError("Couldn't record share");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppShare");
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("Couldn't record share", logs.get(0).msg);
        String trace = logs.get(1).msg;
        // The whole trace is passed as the assertion message, so a failure prints it.
        assertTrue(trace, trace.split("\n")[0].trim().startsWith(
                LogUtilsTest.class.getName() + ".errorIsFollowedByTheCallersStackTrace("));
        assertFalse(trace, trace.contains(LogUtils.class.getName() + "."));
    }
}
