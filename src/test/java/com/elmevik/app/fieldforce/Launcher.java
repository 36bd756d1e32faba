package com.elmevik.app.fieldforce;

import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The app's start: runs MainActivity under Robolectric and does the web app's part of
 * cordova.exec for each call given as three arguments (service, action, JSON array of args),
 * printing every PluginResult and answering each permission request as a user who taps Allow.
 * With no calls it prints the names of the registered plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.exit(run(Launcher.class, args) ? 0 : 1);
    }

    /** Runs the Robolectric class's one method with the arguments, which it reads as calls(). */
    public static boolean run(Class<?> main, String[] args) {
        System.setProperty("launcher.calls", String.join("\n", args));
        Result result = JUnitCore.runClasses(main);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        return result.wasSuccessful();
    }

    public static String[] calls() {
        String calls = System.getProperty("launcher.calls", "");
        return calls.isEmpty() ? new String[0] : calls.split("\n");
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Bridge.start();
        PluginManager plugins = Bridge.plugins(activity);
        String[] calls = calls();
        if (calls.length == 0) {
            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(activity);
            for (PluginEntry entry : parser.getPluginEntries()) {
                if (plugins.getPlugin(entry.service) != null) {
                    System.out.println(entry.service);
                }
            }
        }
        PermissionsRequest answered = null;
        for (int i = 0; i + 2 < calls.length; i += 3) {
            System.out.println(calls[i] + "." + calls[i + 1] + " " + calls[i + 2]);
            Bridge.Callback callback = new Bridge.Callback() {
                @Override
                public void sendPluginResult(PluginResult result) {
                    super.sendPluginResult(result);
                    System.out.println("  " + PluginResult.Status.values()[result.getStatus()] + " "
                            + result.getMessage() + " keepCallback=" + result.getKeepCallback());
                }
            };
            Bridge.exec(activity, calls[i], calls[i + 1], calls[i + 2], callback);
            if (!callback.handled) {
                System.out.println("  not handled");
            }
            for (int wait = 0; wait < 10; wait++) {
                PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null && request != answered) {
                    answered = request;
                    System.out.println("  permission asked and allowed: " + String.join(", ", request.requestedPermissions));
                    Bridge.answer(activity, true);
                }
                Thread.sleep(50);
                Bridge.idle();
            }
        }
    }
}
