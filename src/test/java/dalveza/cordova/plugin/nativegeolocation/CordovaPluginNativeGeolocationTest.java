/*
 * Tests both position actions of CordovaPluginNativeGeolocation through the bridge, using
 * Robolectric's LocationManager and PackageManager. getCurrentPosition answers code -2 while
 * Google Play services is not installed, -1 "location is null" when there is no fix, and otherwise
 * the last known GPS fix as coords with a timestamp. getCurrentPositionByBaiduMap answers the same
 * fix on each of two calls in a row. Without location permission, either action first waits for
 * the user: a denial gives -1 "Permission Denied!", and an allow resumes the same action.
 */
package dalveza.cordova.plugin.nativegeolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.elmevik.app.fieldforce.Bridge;
import com.elmevik.app.fieldforce.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaPluginNativeGeolocationTest {

    private static final String PLUGIN = "CordovaPluginNativeGeolocation";

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Bridge.start();
    }

    @Test
    public void googleAnswersTheDevicesFixOnlyWithPlayServices() throws Exception {
        // Permission is granted up front, so the only thing checked here is whether Play services
        // is present.
        allowLocation();
        assertError(google(), -2, "GOOGLE_API_NOT_AVAILABILITY");

        // Installing a package named com.google.android.gms moves the answer from -2 to -1,
        // because the availability check now passes.
        installPlayServices();
        assertError(google(), -1, "location is null");

        fix(LocationManager.GPS_PROVIDER, 59.33, 18.06);
        JSONObject position = new JSONObject(google().last().getMessage());
        assertEquals(59.33, position.getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(18.06, position.getJSONObject("coords").getDouble("longitude"), 0);
        // The timestamp is taken when the response is made, so any positive value passes.
        assertTrue(position.getLong("timestamp") > 0);
    }

    @Test
    public void baiduAnswersOneFixAndStopsForTheNextCall() throws Exception {
        allowLocation();
        fix(LocationManager.GPS_PROVIDER, 31.23, 121.47);
        // The loop checks that a second call answers the same fix as the first one did.
        for (int call = 0; call < 2; call++) {
            Bridge.Callback callback = baidu();
            assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
            JSONObject coords = new JSONObject(callback.last().getMessage()).getJSONObject("coords");
            assertEquals(31.23, coords.getDouble("latitude"), 0);
            assertEquals(121.47, coords.getDouble("longitude"), 0);
        }
    }

    @Test
    public void permissionIsAskedFirstAndItsAnswerResumesTheSameProvider() throws Exception {
        installPlayServices();
        Bridge.Callback denied = google();
        // No result comes until the permission request is answered.
        assertTrue(denied.results.isEmpty());
        Bridge.answer(activity, false);
        assertError(denied, -1, "Permission Denied!");

        Bridge.Callback allowed = baidu();
        assertTrue(allowed.results.isEmpty());
        Bridge.answer(activity, true);
        // The Baidu call, allowed but with no fix set, answers code 62.
        assertError(allowed, 62, "no location could be had from the device");
    }

    private Bridge.Callback google() throws Exception {
        return Bridge.exec(activity, PLUGIN, "getCurrentPosition", "[]");
    }

    private Bridge.Callback baidu() throws Exception {
        return Bridge.exec(activity, PLUGIN, "getCurrentPositionByBaiduMap", "[]");
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    private void allowLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Stores a last known fix for the provider, stamped with the current time, for the plugin to
     * read.
     */
    private void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(provider, location);
    }

    /**
     * Error answers are JSON objects carrying a code and a message.
     */
    private static void assertError(Bridge.Callback callback, int code, String message) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        JSONObject error = new JSONObject(callback.last().getMessage());
        assertEquals(code, error.getInt("code"));
        assertEquals(message, error.getString("message"));
    }
}
