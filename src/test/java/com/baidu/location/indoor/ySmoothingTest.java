/*
 * Checks y's smoothing on the main looper. After a first fix and then a second one a little to the
 * north-east, y publishes at least three fixes within eight seconds. Each of them lies strictly
 * between the two latitudes, each is higher than the one before, and each comes more than 450 ms
 * after it. After a(), nothing more is published and c() returns false.
 */
package com.baidu.location.indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.baidu.location.BDLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ySmoothingTest {

    @Test
    public void publishesFixesMovingTowardTheNewOneAtMostOncePerIntervalUntilStopped() {
        y smoother = new y();
        List<BDLocation> published = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        smoother.a(loc -> {
            published.add(loc);
            times.add(SystemClock.uptimeMillis());
        });
        assertTrue(smoother.c());

        smoother.a(fix(39.90000, 116.40000));
        idle(2);
        // start counts what the first fix produced, and it must be at least 1 because the loop
        // reads times.get(start - 1).
        int start = published.size();
        smoother.a(fix(39.90003, 116.40004));
        idle(8);

        assertTrue(published.size() - start >= 3);
        double latitude = 39.90000;
        for (int i = start; i < published.size(); i++) {
            assertTrue(published.get(i).getLatitude() > latitude);
            assertTrue(published.get(i).getLatitude() < 39.90003);
            latitude = published.get(i).getLatitude();
            // The gap is measured from the previous publication, which for the first pass is the
            // last one made before the second fix.
            assertTrue(times.get(i) - times.get(i - 1) > 450L);
        }

        smoother.a();
        assertFalse(smoother.c());
        int stopped = published.size();
        idle(3);
        assertEquals(stopped, published.size());
    }

    private static BDLocation fix(double latitude, double longitude) {
        BDLocation fix = new BDLocation();
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    /**
     * idleFor advances the looper's clock and runs everything that falls due, so posted delays
     * pass without any real waiting.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
