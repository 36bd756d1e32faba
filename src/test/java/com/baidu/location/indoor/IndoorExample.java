package com.baidu.location.indoor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.indoor.mapversion.a.a;
import com.baidu.location.indoor.mapversion.b.a.d;
import com.elmevik.app.fieldforce.Launcher;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the location SDK's part for the indoor classes: smooths the fixes given as arguments
 * ("latitude,longitude" each), printing each fix that y publishes, then hands the particle filter
 * a building around the first fix, that fix, and a dead-reckoning step, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorExample {

    public static void main(String[] args) {
        System.exit(Launcher.run(IndoorExample.class, args) ? 0 : 1);
    }

    @Test
    public void run() {
        y smoother = new y();
        smoother.a(loc -> System.out.println("smoothed " + loc.getLatitude() + "," + loc.getLongitude()));
        BDLocation first = null;
        for (String fix : Launcher.calls()) {
            String[] latLng = fix.split(",");
            BDLocation loc = new BDLocation();
            loc.setLatitude(Double.parseDouble(latLng[0]));
            loc.setLongitude(Double.parseDouble(latLng[1]));
            first = first == null ? loc : first;
            System.out.println("fix " + fix);
            smoother.a(loc);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        smoother.a();
        if (first == null) {
            return;
        }
        com.baidu.location.indoor.mapversion.b.a.a().a("example", new d(first.getLongitude() - 0.001,
                first.getLatitude() - 0.001, 1.0D, new short[200][200]), new double[200][200]);
        a.b();
        System.out.println("building handed in: " + a.a("example"));
        System.out.println("Wi-Fi fix: " + Arrays.toString(Arrays.copyOf(a.a(false, first), 3)));
        System.out.println("10 m step north: " + Arrays.toString(Arrays.copyOf(a.a("F1", 0, 10.0D, 0.0D, null), 3)));
    }
}
