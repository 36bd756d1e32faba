package com.elmevik.app.fieldforce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Does the web app's part of cordova.exec, for the tests and the launcher. */
public final class Bridge {

    /** A JavaScript callback: keeps every PluginResult that the plugin sends it. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        public boolean handled;

        public Callback() {
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            return results.get(results.size() - 1);
        }
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The running app's PluginManager: CordovaActivity gives its web view the id 100. */
    public static PluginManager plugins(Activity activity) {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
    }

    public static Callback exec(Activity activity, String service, String action, String args) throws JSONException {
        return exec(activity, service, action, args, new Callback());
    }

    /** Calls action on the plugin registered as service, then runs what it posted to the main thread. */
    public static Callback exec(Activity activity, String service, String action, String args, Callback callback)
            throws JSONException {
        callback.handled = plugins(activity).getPlugin(service).execute(action, new JSONArray(args), callback);
        idle();
        return callback;
    }

    /** Answers the last permission request as a user who taps Allow, or Deny. */
    public static void answer(Activity activity, boolean allow) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        idle();
    }

    /** Waits up to five seconds for a callback to hold count results, running the main thread's work. */
    public static void await(Callback callback, int count) throws InterruptedException {
        for (int i = 0; i < 100 && callback.results.size() < count; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
