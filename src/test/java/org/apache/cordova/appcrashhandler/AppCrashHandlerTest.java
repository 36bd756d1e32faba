package org.apache.cordova.appcrashhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

    private final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void anUncaughtExceptionIsLoggedAfterThePermissionsAndHandedOn() throws Exception {
        MainActivity activity = Bridge.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(activity.getCacheDir(), "crash");
        Bridge.exec(activity, "AppCrashHandler", "crashInit", "[\"file://" + folder + "/\"]");

        RuntimeException crash = new IllegalStateException("field force crashed");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        for (int i = 0; i < 100 && shadowOf(activity).getLastRequestedPermission() == null; i++) {
            Thread.sleep(50);
        }
        File log = new File(folder, new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_AppCrashHandler.log");
        assertFalse(log.exists());
        assertTrue(handedOn.isEmpty());

        Bridge.answer(activity, true);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("crashTime:"));
        assertTrue(text.contains("SDK Version:35"));
        assertTrue(text.contains("java.lang.IllegalStateException: field force crashed"));
        assertEquals(List.of(crash), handedOn);
    }

    @Test
    public void withoutMountedStorageNothingIsWrittenButTheCrashIsHandedOn() throws Exception {
        MainActivity activity = Bridge.start();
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
        assertFalse(folder.exists());
    }
}
