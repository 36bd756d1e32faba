package com.plugin.mediastore;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class AndroidMediaStorePlugin extends CordovaPlugin {

    /**
     * Replaced on every execute call; onRequestPermissionResult answers through whichever context
     * was stored last.
     */
    CallbackContext callbackContext;

    //readAsDataURL params
    private String sourcePathAndName;
    /**
     * The request codes 0 to 5 are passed to requestPermissions and matched again in the switch of
     * onRequestPermissionResult, so each must stay distinct.
     */
    public static final int READ_AS_DATA_URL = 0;

    //playVideo params
    private String videoPathAndName;
    /**
     * playVideo passes the inverse of this as isRealPath, so true means the path is matched
     * loosely by name without its extension.
     */
    private Boolean isSelected;
    public static final int PLAY_VIDEO = 1;

    //checkAndCreateDir params
    private String basePath;
    private String targetPath;
    public static final int CHECK_AND_CREATE_DIR = 2;

    //saveVideo params
    private String targetBasePath;
    private String targetPathAndName;
    /**
     * Filled from the running activity's package name, not from the JavaScript arguments; it
     * limits which MediaStore rows saveVideo's cleanup may delete.
     */
    private String packageId;
    public static final int SAVE_VIDEO = 3;

    //deleteVideo params
    public static final int DELETE_VIDEO = 4;

    //checkFile
    public static final int CHECK_FILE = 5;

    /**
     * Chosen once, when the class loads: Android 13 (TIRAMISU) and later ask only for
     * READ_MEDIA_VIDEO, and older versions ask for read and write external storage.
     */
    protected static String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{
            Manifest.permission.READ_MEDIA_VIDEO
    } : new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Every recognised action returns true even while it waits for permission, so Cordova treats
     * the call as handled and the answer arrives later through the callback; an unknown action
     * returns false. A missing argument makes getString or getBoolean throw JSONException out of
     * this method.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        if (action.equals("readAsDataURL")) {
            this.sourcePathAndName = args.getString(0);

            // The arguments are already in fields at this point, so the permission result handler
            // can replay the call with them.
            if (!hasPermission(permissions)) {
                PermissionHelper.requestPermissions(this, READ_AS_DATA_URL, permissions);
            } else {
                readAsDataURL(this.sourcePathAndName, callbackContext);
            }

            return true;
        }

        else if (action.equals("playVideo")) {
            this.videoPathAndName = args.getString(0);
            this.isSelected = args.getBoolean(1);

            if (!hasPermission(permissions)) {
                PermissionHelper.requestPermissions(this, PLAY_VIDEO, permissions);
            } else {
                playVideo(this.videoPathAndName, this.isSelected, callbackContext);
            }

            return true;
        }

        else if (action.equals("checkAndCreateDir")) {
            this.basePath = args.getString(0);
            this.targetPath = args.getString(1);

            if (!hasPermission(permissions)) {
                PermissionHelper.requestPermissions(this, CHECK_AND_CREATE_DIR, permissions);
            } else {
                checkAndCreateDir(this.basePath, this.targetPath, callbackContext);
            }

            return true;
        }

        else if (action.equals("saveVideo")) {
            this.sourcePathAndName = args.getString(0);
            this.targetBasePath = args.getString(1);
            this.targetPathAndName = args.getString(2);
            this.packageId = cordova.getActivity().getPackageName();

            if (!hasPermission(permissions)) {
                PermissionHelper.requestPermissions(this, SAVE_VIDEO, permissions);
            } else {
                saveVideo(this.sourcePathAndName, this.targetBasePath, this.targetPathAndName, this.packageId, callbackContext);
            }

            return true;
        }

        else if (action.equals("deleteVideo")) {
            this.targetPathAndName = args.getString(0);

            if (!hasPermission(permissions)) {
                PermissionHelper.requestPermissions(this, DELETE_VIDEO, permissions);
            } else {
                deleteVideo(this.targetPathAndName, callbackContext);
            }

            return true;
        }

        else if (action.equals("checkFile")) {
            this.targetPathAndName = args.getString(0);

            if (!hasPermission(permissions)) {
                PermissionHelper.requestPermissions(this, CHECK_FILE, permissions);
            } else {
                checkFile(this.targetPathAndName, callbackContext);
            }

            return true;
        }

        return false;
    }

    private void playVideo(String videoPathAndName, Boolean isSelected, CallbackContext callbackContext) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uri = getContentUri(getStoragePath(videoPathAndName), !isSelected);
                intent.setDataAndType(uri, "video/*");
            } else {
                if (!videoPathAndName.contains("file://")) {
                    videoPathAndName = "file://" + videoPathAndName;
                }
                Uri uri = Uri.parse(videoPathAndName);
                intent.setDataAndType(uri, "video/*");
            }

            // When some activity can handle the intent, the intent is pinned to the first one
            // found. With none, the implicit intent is started as is, and any exception from
            // startActivity becomes an error callback.
            final ResolveInfo player = queryPlayer(intent);
            if (player != null) {
                final ActivityInfo activity = player.activityInfo;
                intent.setClassName(activity.packageName, activity.name);
            }

            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            callbackContext.error(String.valueOf(e));
            Log.e("", e.toString());
        }
    }

    /**
     * The whole file is loaded into memory before encoding. The MIME type is guessed from the
     * extension of the last slash-separated segment through the JDK file-name map; for an unknown
     * extension it is null, and the URL then starts with "data:null;base64,".
     */
    private void readAsDataURL(String sourcePathAndName, CallbackContext callbackContext) {
        String storagePath = getStoragePath(sourcePathAndName);
        String[] temp = storagePath.split("/");
        String fileName = temp[temp.length-1];
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = fileNameMap.getContentTypeFor(fileName);
        Uri uri = getContentUri(storagePath, true);
        ContentResolver contentResolver = cordova.getActivity().getContentResolver();
        try {
            InputStream inputStream;
            // Below Q the path is opened directly; from Q on it is opened through the MediaStore
            // URI looked up above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                inputStream = new FileInputStream(storagePath);
            } else {
                inputStream = contentResolver.openInputStream(uri);
            }
            // stays null on a read error, so the callback then gets null
            String content = null;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int readSize;
                // read returns -1 at end of stream, which ends the loop after the last chunk of up
                // to 8192 bytes.
                while ((readSize = inputStream.read(buffer)) > 0) {
                    bytes.write(buffer, 0, readSize);
                }
                // Base64.DEFAULT wraps the encoded text with line breaks every 76 characters.
                String base64 = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
                content = "data:" + type + ";base64," + base64;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                callbackContext.error(String.valueOf(e));
            } catch (IOException e) {
                e.printStackTrace();
                callbackContext.error(String.valueOf(e));
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        // Success is sent only here, after the stream closes, so it fires whenever
                        // a stream was opened.
                        callbackContext.success(content);
                    } catch (IOException e) {
                        e.printStackTrace();
                        callbackContext.error(String.valueOf(e));
                    }
                }
            }
        } catch (Exception e) {
            callbackContext.error(String.valueOf(e));
        }
    }

    /**
     * 获取metaData
     * 适配安卓10以上的视频
     */
    private Uri getContentUri(String videoPathAndName, boolean isRealPath) {
        // The result has the form EXTERNAL_CONTENT_URI/id for the first matching row of the video
        // table, or null when nothing matches. With isRealPath the DATA column must equal the
        // path. Otherwise the extension is dropped and any row whose DATA contains the rest
        // matches, newest DATE_ADDED first, so "/sdcard/Movies/clip.mp4" searches
        // "%/sdcard/Movies/clip%".
        Uri uri;
        ContentResolver contentResolver = cordova.getActivity().getContentResolver();
        Cursor cursor;
        if (isRealPath) {
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.VideoColumns.DATA + " = ?", new String[]{videoPathAndName}, null);
        } else { // 需要删除后缀名称
            // The split happens at the last dot that has no dot or slash after it, so
            // "a.b/clip.mp4" gives "a.b/clip", and a name without an extension stays whole in
            // temp[0].
            String[] temp = videoPathAndName.split("\\.(?=[^./]*$)");
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.VideoColumns.DATA + " like ?", new String[]{"%"+temp[0]+"%"}, MediaStore.Video.Media.DATE_ADDED + " DESC");
        }
        Log.e("", "count:"+cursor.getCount());
        if (null != cursor && cursor.moveToFirst()){
            // The query passed a null projection, which returns all columns, so _ID, TITLE and
            // DATA can each be found by name.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            Log.e("", String.format("id:%d, title:%s, path:%s", id, title, path));

            cursor.close();
            // The row id appended to the collection URI gives the item's own content URI.
            uri = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + id);
            Log.e("", "show uri:" + uri);
        } else {
            if (null != cursor) {
                cursor.close();
            }
            uri = null;
        }
        return uri;
    }

    // Query Video Player
    private ResolveInfo queryPlayer(Intent intent) {
        // The list of activities able to handle the intent includes ones matched with
        // MATCH_UNINSTALLED_PACKAGES, and the first entry is returned; null means no handler was
        // listed.
        Context ctx = cordova.getActivity();
        PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> resolved = packageManager.queryIntentActivities(intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (resolved == null || resolved.size() <= 0) {
            return null;
        }
        return resolved.get(0);
    }

    /**
     * Below Q this tests the file on disk. From Q on it counts MediaStore video rows whose DATA
     * contains the path without its extension, so a row such as "clip (1).mp4" also counts as
     * present. Success carries no payload, and absence is reported as the error "no file".
     */
    private void checkFile(String targetPathAndName, CallbackContext callbackContext) {
        String storagePath = getStoragePath(targetPathAndName);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File file = new File(storagePath);
                if (file.exists()) {
                    callbackContext.success();
                } else {
                    callbackContext.error("no file");
                }
            } else {
                ContentResolver contentResolver = cordova.getActivity().getContentResolver();
                // Only the file's own extension is dropped, not a dot in a folder name.
                String[] temp = storagePath.split("\\.(?=[^./]*$)");
                Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.VideoColumns.DATA + " like ?", new String[]{"%"+temp[0]+"%"}, null);
                Log.e("", "count:"+cursor.getCount());
                // Only the row count matters here; the rows themselves are never read.
                if (cursor.getCount() == 0) {
                    callbackContext.error("no file");
                } else {
                    callbackContext.success();
                }
                cursor.close();
            }
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }
    /**
     * 检查当前文件路径是否存在
     */
    private void checkAndCreateDir(String basePath, String targetPath, CallbackContext callbackContext) {
        // targetPath is appended straight onto the base path with no separator, so "/sdcard/" plus
        // "Movies/App" gives "/sdcard/Movies/App".
        String storagePath = getStoragePath(basePath);
        File file = new File(storagePath + targetPath);
        ContentValues values;
        try {
            // An existing folder answers success at once on every version.
            if (!file.exists()) {
                Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                ContentResolver resolver = cordova.getActivity().getContentResolver();
                values = new ContentValues();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Below Q the folder is made directly, along with any missing parents.
                    file.mkdirs();
                    callbackContext.success();
                } else {
                    // From Q on, targetPath is given as a RELATIVE_PATH, which is taken relative
                    // to the shared storage volume, as in "Movies/App/".
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, targetPath);
                    Uri created = resolver.insert(collection, values);
                    if (created != null) {
                        // The insert makes the folder; its empty video is deleted again.
                        resolver.delete(created, null, null);
                        callbackContext.success();
                    } else {
                        callbackContext.error("create failed");
                    }
                }
            } else {
                callbackContext.success();
            }
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    /**
     * Runs before saveVideo inserts its new row, so the new row cannot be hit, and removes earlier
     * rows for the same target name. OWNER_PACKAGE_NAME limits the search to rows inserted by
     * packageId. Failures are only logged, and the save goes on regardless.
     */
    private void deleteUselessVideosByApplication(String videoPathAndName, String packageId) {
        ContentResolver contentResolver = cordova.getActivity().getContentResolver();
        // Only the file's own extension is dropped, not a dot in a folder name.
        String[] temp = videoPathAndName.split("\\.(?=[^./]*$)");
        // The LIKE pattern has only a trailing %, so this is a prefix match on the full path
        // without its extension, unlike the contains match in getContentUri and checkFile.
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.VideoColumns.OWNER_PACKAGE_NAME + " = ? and " + MediaStore.Video.VideoColumns.DATA + " like ?", new String[]{packageId, temp[0]+"%"}, MediaStore.Video.Media.DATE_ADDED + " DESC");
        Log.e("", "count:"+cursor.getCount());
        List<Uri> uriIds = new ArrayList<Uri>();

        if (null != cursor){
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                Uri uri = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + id);
                // The same name or a renamed copy of it ("clip (1).mp4"), not a longer name such as clip2.mp4.
                if (path.length() == temp[0].length() || !Character.isLetterOrDigit(path.charAt(temp[0].length()))) {
                    uriIds.add(uri);
                }
            }
            cursor.close();
            Log.e("", "show list:" + uriIds);
            // A delete that throws ends the loop, leaves the remaining rows in place and is only
            // logged.
            try {
                if (uriIds.size() > 0) {
                    for (int index=0; index<uriIds.size(); index++) {
                        int result = contentResolver.delete(uriIds.get(index), null, null);
                        Log.e("", "delete success" + result);
                    }
                }
            } catch (Exception e) {
                Log.e("", "delete error" + e);

            }
        }
    }

    /**
     * 保存视频到相册
     */
    private void saveVideo(String sourcePathAndName, String targetBasePath, String targetPathAndName, String packageId, CallbackContext callbackContext) {
        // Copies the source video to targetBasePath plus targetPathAndName. Below Q this is a byte
        // copy between files. From Q on, the source must already be a MediaStore row or the caller
        // gets "no file", and the copy becomes a new row named by the last segment of
        // targetPathAndName.
        String storagePath = getStoragePath(sourcePathAndName);
        String targetStoragePath = getStoragePath(targetBasePath);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                File sourceFile = new File(storagePath);
                File targetFile = new File(targetStoragePath + targetPathAndName);

                // createNewFile makes no parent folders, so the target folder must exist already;
                // otherwise an IOException is reported through the callback.
                targetFile.createNewFile();
                FileInputStream inputStream = new FileInputStream(sourceFile);
                FileOutputStream outputStream = new FileOutputStream(targetFile);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
                inputStream.close();
                outputStream.close();
                callbackContext.success();
            } catch (IOException e) {
                e.printStackTrace();
                callbackContext.error(e.toString());
            }
        } else {
            try {
                // For example, "Movies/App/clip.mp4" gives dirPath "Movies/App/" and mp4Name
                // "clip.mp4", and a name with no slash gives an empty dirPath.
                String[] temp = targetPathAndName.split("/");
                String dirPath = "";
                for (int index=0; index<temp.length-1; index++) {
                    dirPath += temp[index] + "/";
                }

                Uri uri = this.getContentUri(storagePath, true);
                if (uri == null) {
                    callbackContext.error("no file");
                    return;
                }
                String mp4Name = temp[temp.length-1];
                ContentResolver contentResolver = cordova.getActivity().getContentResolver();
                ContentValues contentValues = new ContentValues();
                // The cleanup searches under targetBasePath plus targetPathAndName, which is where
                // a RELATIVE_PATH of dirPath places the new file when targetBasePath is the
                // storage volume root, such as "/storage/emulated/0/".
                deleteUselessVideosByApplication(targetStoragePath + targetPathAndName, packageId);
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, mp4Name);
                // The MIME type is fixed to video/mp4 whatever the source file is.
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, dirPath);

                Uri insertUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                OutputStream outputStream = contentResolver.openOutputStream(insertUri);
                InputStream inputStream = contentResolver.openInputStream(uri);
                // The DATA path of the new row is read before the copy, so the media scanner can
                // be pointed at it afterwards; it is empty when the row yields no DATA value.
                String scanPath = getRealPath(insertUri);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
                inputStream.close();
                outputStream.close();
                Context context = cordova.getActivity();
                if(context != null) {
                    // Success waits until the scanner finishes. The completion callback opens a
                    // cursor on the scanned URI and closes it without reading any rows.
                    MediaScannerConnection.scanFile(context, new String[]{scanPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Cursor scanned = context.getContentResolver().query(uri, null,null,null, null);
                            if (scanned != null) {
                                scanned.close();
                            }
                            callbackContext.success();
                        }
                    });
                } else {
                    callbackContext.success();
                }
            } catch (IOException e) {
                e.printStackTrace();
                callbackContext.error(e.toString());
            }
        }
    }

    /**
     * Below Q this deletes the file itself. From Q on it looks up the row with exactly this DATA
     * path and deletes it, reporting success only when exactly one row was removed.
     */
    private void deleteVideo(String targetPathAndName, CallbackContext callbackContext) {
        String storagePath = getStoragePath(targetPathAndName);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File targetFile = new File(storagePath);
                if (targetFile.delete()) {
                    callbackContext.success();
                } else {
                    callbackContext.error("delete failed");
                }
            } else {
                Uri uri = this.getContentUri(storagePath, true);
                ContentResolver contentResolver = cordova.getActivity().getContentResolver();
                int result = contentResolver.delete(uri, null, null);
                Log.e("", "delete success" + result);
                if (result == 1) {
                    callbackContext.success();
                } else {
                    callbackContext.error("delete failed");
                }
            }
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    /**
     * One denied permission is enough to fail the pending action with "permission denied".
     * Otherwise the action chosen by requestCode is replayed from the fields execute stored, and
     * an unknown code does nothing. The permissions parameter here hides the static field.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        for(int r:grantResults) {
            if(r == PackageManager.PERMISSION_DENIED) {
                callbackContext.error("permission denied");
                return;
            }
        }

        switch(requestCode) {
            case READ_AS_DATA_URL:
                readAsDataURL(sourcePathAndName, callbackContext);
                break;
            case PLAY_VIDEO:
                playVideo(videoPathAndName, isSelected, callbackContext);
                break;
            case CHECK_AND_CREATE_DIR:
                checkAndCreateDir(basePath, targetPath, callbackContext);
                break;
            case SAVE_VIDEO:
                saveVideo(sourcePathAndName, targetBasePath, targetPathAndName, packageId, callbackContext);
                break;
            case DELETE_VIDEO:
                deleteVideo(targetPathAndName, callbackContext);
                break;
            case CHECK_FILE:
                checkFile(targetPathAndName, callbackContext);
                break;
        }
    }

    /**
     * Returns the DATA column of the rows behind uri; with several rows the last one wins, and
     * with none the result is an empty string.
     */
    private String getRealPath(Uri uri){
        String scanPath = "";
        ContentResolver contentResolver = cordova.getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        Log.e("", "count:"+cursor.getCount());

        if (null != cursor){
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                Log.e("", path);
                scanPath = path;
            }
            cursor.close();
        }
        return scanPath;
    }

    /**
     * 处理如file:///storage/emulated/0/...路径到/storage/emulated/0/...
     */
    private String getStoragePath(String path) {
        if (path.contains("file://")) {
            return path.split("file://")[1];
        } else {
            return path;
        }
    }

    /**
     * Returns true only when each listed permission is already granted, and true for an empty
     * array.
     */
    boolean hasPermission(String[] permissions) {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }
}
