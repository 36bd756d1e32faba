/*
 * Checks CordovaPluginWakeUp against Robolectric's AlarmManager. enable with an interval in
 * minutes schedules one ELAPSED_REALTIME_WAKEUP alarm that many minutes ahead and answers errorId
 * 0, and firing that alarm sends errorId 1 through the same callback. Enabling again leaves a
 * single alarm, and disable cancels it and answers errorId 2. An interval that is missing or not a
 * number answers error 10 and schedules nothing. Every answer keeps the callback.
 */
package com.plugin.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.SystemClock;

import com.elmevik.app.fieldforce.Bridge;
import com.elmevik.app.fieldforce.MainActivity;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class CordovaPluginWakeUpTest {

    private MainActivity activity;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        activity = Bridge.start();
        alarms = activity.getSystemService(AlarmManager.class);
    }

    @Test
    public void enableSetsOneExactAlarmWhoseFiringReachesTheCallback() throws Exception {
        Bridge.Callback callback = enable("{\"interval\":15}");

        ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(1, scheduled().size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 15 minutes is 15 × 60000 = 900000 ms from now.
        assertEquals(SystemClock.elapsedRealtime() + 900000L, alarm.triggerAtTime);
        assertResult(callback.last(), PluginResult.Status.OK, 0);

        // Sending the alarm's PendingIntent and idling delivers its broadcast, which answers
        // errorId 1 on the enable callback.
        alarm.operation.send();
        Bridge.idle();
        assertEquals(2, callback.results.size());
        assertResult(callback.last(), PluginResult.Status.OK, 1);
    }

    @Test
    public void enableAgainReplacesTheAlarmAndDisableCancelsIt() throws Exception {
        enable("{\"interval\":40000}");
        // 40000 minutes is 2,400,000,000 ms, more than an int holds, so this trigger time comes
        // out only if the interval is multiplied as a long.
        assertEquals(SystemClock.elapsedRealtime() + 2400000000L, scheduled().get(0).triggerAtTime);
        enable("{\"interval\":15}");
        assertEquals(1, scheduled().size());

        Bridge.Callback disabled = Bridge.exec(activity, "CordovaPluginWakeUp", "disable", "[]");
        assertTrue(scheduled().isEmpty());
        assertResult(disabled.last(), PluginResult.Status.OK, 2);
    }

    @Test
    public void aBadIntervalAnswersErrorId10AndSetsNoAlarm() throws Exception {
        for (String bad : new String[]{"{}", "{\"interval\":\"soon\"}"}) {
            Bridge.Callback callback = enable(bad);
            // await allows up to five seconds for the error answer to arrive.
            Bridge.await(callback, 1);
            assertResult(callback.last(), PluginResult.Status.ERROR, 10);
            assertTrue(scheduled().isEmpty());
        }
    }

    private Bridge.Callback enable(String args) throws Exception {
        return Bridge.exec(activity, "CordovaPluginWakeUp", "enable", "[" + args + "]");
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    private static void assertResult(PluginResult result, PluginResult.Status status, int errorId) throws Exception {
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(errorId, new JSONObject(result.getMessage()).getInt("errorId"));
        // keepCallback true lets the JavaScript side keep the same callback for later notices.
        assertTrue(result.getKeepCallback());
    }
}
