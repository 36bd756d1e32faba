package com.elmevik.app.fieldforce;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's media scanner (Robolectric's own never answers): like the device, it
 * calls the listener on the main thread for each path, with the content URI of that path's
 * MediaStore row, or null where there is none. Registered in robolectric.properties.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(final Context context, String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        for (final String path : paths) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Uri files = MediaStore.Files.getContentUri("external");
                    Uri uri = null;
                    try (Cursor cursor = context.getContentResolver().query(files,
                            new String[]{MediaStore.MediaColumns._ID},
                            MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            uri = ContentUris.withAppendedId(files, cursor.getLong(0));
                        }
                    }
                    if (callback != null) {
                        callback.onScanCompleted(path, uri);
                    }
                }
            });
        }
    }
}
