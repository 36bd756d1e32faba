/*
 * Tests the AppCrashHandler plugin's crashInit action under Robolectric, driving the app through
 * the Bridge helpers. Each test installs a recording default uncaught-exception handler and then
 * calls crashInit. It then raises a crash through whatever default handler is current and checks
 * two things: whether a permission request appears and a log file is written, and that the
 * recorder gets the crash. A crash from a non-main thread waits on the permission answer, while a
 * main-thread crash asks for nothing.
 */
package org.apache.cordova.appcrashhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.elmevik.app.fieldforce.Bridge;
import com.elmevik.app.fieldforce.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCrashHandlerTest {

    /**
     * Copy-on-write because the crash can be handed on from a thread other than the one that reads
     * this list.
     */
    private final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() {
        // The default handler is process-wide, so it is restored in tearDown; otherwise the next
        // test would start with the handler crashInit installed.
        original = Thread.getDefaultUncaughtExceptionHandler();
        // crashInit finds this recorder as the current default, and the tests expect each crash to
        // reach it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void anUncaughtExceptionIsLoggedAfterThePermissionsAndHandedOn() throws Exception {
        MainActivity activity = Bridge.start();
        // Mounted storage is what lets the log be written; the no-storage test leaves this unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(activity.getCacheDir(), "crash");
        // The argument is a JSON array holding the folder as a file URL with a trailing slash.
        Bridge.exec(activity, "AppCrashHandler", "crashInit", "[\"file://" + folder + "/\"]");

        RuntimeException crash = new IllegalStateException("field force crashed");
        crashOnAWorker(activity, crash);
        File log = new File(folder, new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_AppCrashHandler.log");
        // Until the permission request is answered, nothing is written and nothing is handed on.
        assertFalse(log.exists());
        assertTrue(handedOn.isEmpty());

        // Granting releases the waiting handler, which writes the log and then hands the crash on.
        Bridge.answer(activity, true);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("crashTime:"));
        assertTrue(text.contains("SDK Version:35"));
        assertTrue(text.contains("java.lang.IllegalStateException: field force crashed"));
        assertEquals(List.of(crash), handedOn);
    }

    @Test
    public void aDeniedOrCancelledPermissionRequestStillHandsTheCrashOn() throws Exception {
        MainActivity activity = Bridge.start();
        Bridge.exec(activity, "AppCrashHandler", "crashInit", "[\"file://" + activity.getCacheDir() + "/crash/\"]");

        RuntimeException denied = new IllegalStateException("denied");
        crashOnAWorker(activity, denied);
        Bridge.answer(activity, false);
        assertEquals(List.of(denied), handedOn);

        RuntimeException cancelled = new IllegalStateException("cancelled");
        crashOnAWorker(activity, cancelled);
        // Delivers a cancelled result with the last request's code, as a dismissed permission
        // dialog would.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_CANCELED, null);
        // Runs the main looper's pending work so the handing-on happens before the check.
        Bridge.idle();
        assertEquals(List.of(denied, cancelled), handedOn);
    }

    @Test
    public void aMainThreadCrashAfterTwoCrashInitsIsHandedOnOnceWithoutAskingPermissions() throws Exception {
        MainActivity activity = Bridge.start();
        // Calling crashInit twice; the check below expects the crash exactly once, not once per
        // call.
        for (int i = 0; i < 2; i++) {
            Bridge.exec(activity, "AppCrashHandler", "crashInit", "[\"file://" + activity.getCacheDir() + "/crash/\"]");
        }
        RuntimeException crash = new IllegalStateException("main thread crashed");
        // Called on the test's own thread, which is the main thread here.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Polls up to 100 × 50 ms, about 5 s.
        for (int i = 0; i < 100 && handedOn.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The extra wait lets a second hand-on show up before the exact-one check.
        Thread.sleep(200);
        assertEquals(List.of(crash), handedOn);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withoutMountedStorageNothingIsWrittenButTheCrashIsHandedOn() throws Exception {
        MainActivity activity = Bridge.start();
        // These grants leave missing storage as the only thing stopping the write.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = new File(activity.getCacheDir(), "crash");
        Bridge.exec(activity, "AppCrashHandler", "crashInit", "[\"file://" + folder + "/\"]");

        RuntimeException crash = new IllegalStateException("no storage");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        for (int i = 0; i < 100 && handedOn.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(crash), handedOn);
        // Not even the folder is created.
        assertFalse(folder.exists());
    }

    /** A crash on a thread other than the main one, which waits for the permission request. */
    private static void crashOnAWorker(Activity activity, Throwable crash) throws InterruptedException {
        // Saved so the loop waits for a new request, compared by identity. The thread passed is
        // never started; it only names a non-main thread.
        Object before = shadowOf(activity).getLastRequestedPermission();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);
        for (int i = 0; i < 100 && shadowOf(activity).getLastRequestedPermission() == before; i++) {
            Thread.sleep(50);
        }
    }
}
