/*
 * Walks the filter bridge a through its lifecycle. Before any building is handed in, a fix gives
 * back only the no-result array. After "mall" is registered and a.b() runs, only that name is
 * known, fixes come back unchanged with status 0, and a step moves the latitude. After a.c(),
 * steps give no result again.
 */
package com.baidu.location.indoor.mapversion.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.location.BDLocation;
import com.baidu.location.indoor.mapversion.b.a.d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class aFilterBridgeTest {

    /**
     * Twelve -1 values, the answer a gives when it has no position.
     */
    private static final double[] NO_RESULT = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    @Test
    public void fixesAndStepsGoThroughTheFilterAndBackToLatitudeAndLongitude() {
        BDLocation fix = new BDLocation();
        fix.setLatitude(31.2300);
        fix.setLongitude(121.4700);
        assertTrue(a.a());
        assertArrayEquals(NO_RESULT, a.a(false, fix), 0);

        com.baidu.location.indoor.mapversion.b.a.a().a("mall", new d(121.4690, 31.2290, 0.5D, new short[400][300]),
                new double[400][300]);
        a.b();
        assertTrue(a.a("mall"));
        assertFalse(a.a("unknown"));

        assertPosition(a.a(false, fix), 31.2300, 121.4700);
        fix.setLatitude(31.2301);
        assertPosition(a.a(true, fix), 31.2301, 121.4700);
        // 10 / 6378137 is about 1.568e-6 radians, or 8.98e-5 degrees, and is added to the last
        // fix's latitude while the longitude stays.
        assertPosition(a.a("F1", 0, 10.0D, 0.0D, null), 31.2301 + Math.toDegrees(10.0D / 6378137.0D), 121.4700);

        a.c();
        assertArrayEquals(NO_RESULT, a.a("F1", 0, 10.0D, 0.0D, null), 0);
    }

    private static void assertPosition(double[] result, double latitude, double longitude) {
        assertEquals(0, result[0], 0);
        assertEquals(latitude, result[1], 1e-9);
        assertEquals(longitude, result[2], 1e-9);
    }
}
