package com.plugin.mediastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.elmevik.app.fieldforce.Bridge;
import com.elmevik.app.fieldforce.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidMediaStorePluginTest {

    private static final String PLUGIN = "AndroidMediaStorePlugin";
    /**
     * The source's content; the saved copy and the data URL are compared with it byte for byte.
     */
    private static final byte[] VIDEO = "not really an mp4, but bytes of its own".getBytes();

    private MainActivity activity;
    private ContentResolver resolver;
    private String base;
    private String source;

    @Before
    public void setUp() throws Exception {
        activity = Bridge.start();
        resolver = activity.getContentResolver();
        base = "file://" + Environment.getExternalStorageDirectory() + "/";
        // With owner null the source belongs to no package, unlike the app's own rows inserted
        // below.
        Uri uri = insert("source.mp4", "Movies/", null);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(VIDEO);
        }
        source = path(uri);
    }

    @Test
    public void saveVideoWaitsForThePermissionThenReplacesTheAppsOlderCopy() throws Exception {
        // Two rows owned by the app in the target folder: clip.mp4 has the requested name, and
        // clip2.mp4 has a name that only starts like it.
        Uri older = insert("clip.mp4", "Movies/FieldForce/", activity.getPackageName());
        Uri other = insert("clip2.mp4", "Movies/FieldForce/", activity.getPackageName());
        Bridge.Callback saved = save();
        // No answer yet, because the save waits for the permission request to be answered.
        assertTrue(saved.results.isEmpty());

        // Allowing lets the save go on, and answer idles the looper so the result is in before the
        // asserts.
        Bridge.answer(activity, true);

        assertEquals(PluginResult.Status.OK.ordinal(), saved.last().getStatus());
        // The app's older clip.mp4 row is removed, while clip2.mp4 stays.
        try (Cursor cursor = resolver.query(older, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        try (Cursor cursor = resolver.query(other, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        // The copy's name starts with clip-, a prefix that clip2.mp4 does not match.
        String copy = path(find("Movies/FieldForce/clip-"));
        assertTrue(copy, copy.startsWith(Environment.getExternalStorageDirectory() + "/Movies/FieldForce/clip"));
        assertEquals(new String(VIDEO), new String(read(find("Movies/FieldForce/clip-"))));
    }

    @Test
    public void savedVideoIsFoundReadPlayedAndDeleted() throws Exception {
        // With READ_MEDIA_VIDEO granted beforehand, each call below answers without waiting for a
        // permission answer.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
        save();
        String saved = "file://" + Environment.getExternalStorageDirectory() + "/Movies/FieldForce/clip.mp4";
        Uri uri = find("Movies/FieldForce/clip");
        String copy = "file://" + path(uri);

        // checkFile answers OK for the requested clip.mp4 path, and "no file" for a name that has
        // no row.
        assertEquals(PluginResult.Status.OK.ordinal(), call("checkFile", saved).last().getStatus());
        assertEquals("\"no file\"", call("checkFile", base + "Movies/FieldForce/other.mp4").last().getMessage());

        // The message is a JSON string, and wrapping it in brackets lets JSONArray decode its
        // quotes and escapes.
        String dataUrl = new JSONArray("[" + call("readAsDataURL", copy).last().getMessage() + "]").getString(0);
        // Base64.DEFAULT breaks lines and ends with a newline, so the answer must be encoded with
        // the same flags.
        assertEquals("data:video/mp4;base64," + Base64.encodeToString(VIDEO, Base64.DEFAULT), dataUrl);

        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("video/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);
        Bridge.exec(activity, PLUGIN, "playVideo", new JSONArray().put(copy).put(false).toString());
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertEquals(uri, played.getData());
        assertEquals("video/*", played.getType());
        assertEquals(player, played.getComponent());

        assertEquals(PluginResult.Status.OK.ordinal(), call("deleteVideo", copy).last().getStatus());
        assertNull(find("Movies/FieldForce/clip"));
    }

    @Test
    public void checkAndCreateDirAnswersOkAndLeavesNoEmptyVideo() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
        Bridge.Callback created = Bridge.exec(activity, PLUGIN, "checkAndCreateDir",
                new JSONArray().put(base).put("Movies/NewFolder/").toString());
        assertEquals(PluginResult.Status.OK.ordinal(), created.last().getStatus());
        // No row exists under Movies/NewFolder/, so the directory check leaves no empty video
        // behind.
        assertNull(find("Movies/NewFolder/"));
    }

    @Test
    public void aDeniedPermissionOrAMissingSourceAnswersAnError() throws Exception {
        // Without READ_MEDIA_VIDEO, checkFile waits for an answer, and a denial answers
        // "permission denied".
        Bridge.Callback denied = call("checkFile", source);
        Bridge.answer(activity, false);
        assertEquals("\"permission denied\"", denied.last().getMessage());

        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
        String missing = base + "Movies/missing.mp4";
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("readAsDataURL", missing).last().getStatus());
        // With the source missing, saveVideo answers "no file" and creates no row under
        // Movies/FieldForce/.
        Bridge.Callback saved = Bridge.exec(activity, PLUGIN, "saveVideo",
                new JSONArray().put(missing).put(base).put("Movies/FieldForce/clip.mp4").toString());
        assertEquals("\"no file\"", saved.last().getMessage());
        assertNull(find("Movies/FieldForce/"));
    }

    private Bridge.Callback call(String action, String path) throws Exception {
        return Bridge.exec(activity, PLUGIN, action, new JSONArray().put(path).toString());
    }

    private Bridge.Callback save() throws Exception {
        return Bridge.exec(activity, PLUGIN, "saveVideo",
                new JSONArray().put("file://" + source).put(base).put("Movies/FieldForce/clip.mp4").toString());
    }

    private Uri insert(String name, String folder, String owner) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, folder);
        values.put(MediaStore.Video.Media.OWNER_PACKAGE_NAME, owner);
        return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Returns the first video row whose DATA path starts with the storage directory plus relative,
     * as a content URI built from its _ID, or null if none matches. In LIKE, the trailing % makes
     * this a prefix match, and any _ in relative matches any single character.
     */
    private Uri find(String relative) {
        try (Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + " like ?",
                new String[]{Environment.getExternalStorageDirectory() + "/" + relative + "%"}, null)) {
            return cursor.moveToFirst() ? Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))) : null;
        }
    }

    /**
     * Reads the DATA path of the row at uri; the row must exist for getString to have a row to
     * read.
     */
    private String path(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        }
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
