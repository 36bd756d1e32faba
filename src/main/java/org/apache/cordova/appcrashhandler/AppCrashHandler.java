/*
 * Cordova plugin that becomes the process-wide default uncaught-exception handler. It appends each
 * crash, with device details, to a daily log file, then passes the crash on. crashInit stores the
 * log directory and installs the handler, keeping the previous one. On a crash, the thread and
 * exception are saved in fields. A thread-pool task then checks storage and phone-state
 * permissions, asking for them only when the crash is off the main thread. Either way, dealCrash
 * writes the log, then forwards the crash to the previous handler, or kills the process if there
 * was none.
 */
package org.apache.cordova.appcrashhandler;

import android.Manifest;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppCrashHandler extends CordovaPlugin implements Thread.UncaughtExceptionHandler {

    //动态权限申请返回码
    private static final int REQUEST_CODE_ENABLE_PERMISSION = 55433;

    //系统默认的exceptionHandler
    Thread.UncaughtExceptionHandler defaultExceptionHandler;

    //创建的文件存放格式
    private static final String FILE_NAME_SUFFIX = ".log";
    private final String TAG = "AppCrashHandler";
    /**
     * Log directory from crashInit. The file name is appended with no separator, so the path needs
     * a trailing slash for the file to land inside the directory.
     */
    private String PATH = "";
    /**
     * s_date gives one file per day, so crashes on the same day go into the same file; s_time
     * stamps each entry.
     */
    SimpleDateFormat s_date = new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat s_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    //保存当前线程和异常信息
    Throwable throwable;
    /**
     * Only the latest crash is kept; a second crash before dealCrash runs replaces both fields.
     */
    Thread currentThread;

    //必要权限
    private String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};




    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("crashInit")){
            Log.i(TAG,"crashInit");

            String url = args.getString(0);
            PATH = url.substring(7);
            initCrash();
            callbackContext.success();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // An empty result, as from a cancelled request, forwards the crash too.
        if (null == permissions || permissions.length<=0) {
            dealCrash();
            return ;
        }
        // Checks the current state rather than grantResults. Granted or denied, the crash is
        // forwarded; without the permissions the log may not be written.
        boolean success = hasAllPermissions(permissions);

        Log.i(TAG, "onRequestPermissionResult="+success);

        dealCrash();
    }


    /**
     * 文件创建必要的权限判断
     */
    private void requestPermission(){
        // The permission check and log writing run on Cordova's thread pool, not on the crashing
        // thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                requestPermissionAction();
            }
        });
    }

    private void requestPermissionAction(){
        Log.i(TAG,"requestPermissionAction");

        // Before Android 6 permissions are granted at install time, so the crash is handled at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(TAG,"Build.VERSION.SDK_INT < Build.VERSION_CODES.M");
            dealCrash();
        } else {
            boolean success =  hasAllPermissions(permissions);
            // A crashed main thread can't take the permission answer, so its crash is forwarded at once.
            if (success || currentThread == Looper.getMainLooper().getThread()){
                Log.i(TAG,"hasAllPermissions(permissions)="+success);
                dealCrash();
            }else{
                //权限申请结果
                //弹出权限设置对话框
                Log.i(TAG, "requestPermissions");
                cordova.requestPermissions(this, REQUEST_CODE_ENABLE_PERMISSION, permissions);
            }
        }
    }





    /**
     * Returns false at the first missing permission and logs its name.
     */
    private boolean hasAllPermissions(String[] permissions){
        for(String per : permissions){
            if(!cordova.hasPermission(per)){
                Log.i(TAG, "false="+per);
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化异常处理类
     */
    public void initCrash() {

        Log.i(TAG, "initCrash");


        //给到系统默认的Handler; calling crashInit again keeps it rather than forwarding to itself
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        //设置自定义的handler
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /***
     * uncaughtException 回调函数
     * 创建crash文件，并退出
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Only schedules the work and returns; the previous handler or killProcess, called later
        // from dealCrash, ends the app.
        throwable = e;
        currentThread = t;
        //获取权限，或者写文件
        requestPermission();
    }

    /**
     * 在sd卡中创建这个异常文件
     */
    private void dumpExceptionToSDCard(Throwable ex) {
        // Without mounted external storage no log is written, but dealCrash still passes the crash
        // on.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.e(TAG, "SD Card Error");
            return;
        }

        File dir = new File(PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String file_tag = s_date.format(new Date())+"_"+"AppCrashHandler";

        String crashFileName = PATH + file_tag+ FILE_NAME_SUFFIX;

        try {
            // Append mode makes each crash add a new block to that day's file.
            PrintWriter pw = new PrintWriter(new FileWriter(crashFileName, true));

            pw.println();
            pw.println("crashTime:" + s_time.format(new Date()));
            dumpPhoneInfo(pw);

            pw.println("carshInfo:");
            ex.printStackTrace(pw);
            pw.close();
            Log.e(TAG, "record crash information success file="+crashFileName);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "record crash  information fail");
        }

    }

    /**
     * 写入手机信息
     */
    private void dumpPhoneInfo(PrintWriter pw) {
        //操作系统的版本
        pw.print("OS Version:");
        pw.println(Build.VERSION.RELEASE);

        //操作系统的sdk版本
        pw.print("SDK Version:");
        pw.println(Build.VERSION.SDK_INT);

        //手机的制造商
        pw.print("Vendor:");
        pw.println(Build.MANUFACTURER);

        //手机的品牌
        pw.print("Brand:");
        pw.println(Build.BRAND);
    }


    /**
     * The log is written first, so it exists before the previous handler or killProcess ends the
     * process.
     */
    private void dealCrash() {
        dumpExceptionToSDCard(throwable);
        if (defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(currentThread, throwable);
        } else {
            //关闭程序
            Process.killProcess(Process.myPid());
        }
    }




}
