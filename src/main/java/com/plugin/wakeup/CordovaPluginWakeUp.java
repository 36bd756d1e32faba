/*
 * Cordova plugin that schedules or cancels one exact wake-up alarm, which fires a broadcast to
 * AlarmReceiver a given number of minutes later. execute saves the latest callback context and
 * this instance in static fields, then sends enable to cancel-then-schedule and disable to cancel
 * only. Both answer with kept-open OK results carrying an errorId/errorInfo pair: 0 when started,
 * 2 when disabled. Failures go through callbackError with errorId 10. The static callback lets
 * other classes push results to JavaScript after execute returns.
 */
package com.plugin.wakeup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaPluginWakeUp extends CordovaPlugin {

    /**
     * Last callback context passed to execute, used by the static callbackNotification and
     * callbackError; null until the first execute.
     */
    static CallbackContext connectionCallbackContext;

    static CordovaPluginWakeUp selfReference;

    /**
     * Set by setInterval and read by cancelInterval; both stay null until enable has run once, so
     * a disable before that cancels nothing.
     */
    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        selfReference = this;
        connectionCallbackContext = callbackContext;
        if (action.equals("enable")){
            enable(args, callbackContext);
            return true;
        } else if (action.equals("disable")){
            disable(callbackContext);
            return true;
        }
        return false;
    }

    private void enable(JSONArray args, CallbackContext callbackContext) {
        try {
            // Cancelling first makes a repeated enable replace the pending alarm instead of adding
            // a second one.
            cancelInterval();
            JSONObject arg_object = args.getJSONObject(0);
            // Expects args[0] to be an object with an integer interval in minutes; a missing key
            // or non-object throws and ends in the errorId 10 path.
            int interval = arg_object.getInt("interval");
            setInterval(interval);
            JSONObject r = new JSONObject();
            r.put("errorInfo", "start success");
            r.put("errorId", 0);
            successCallBack(callbackContext, r);
        } catch(Exception e) {
            callbackError(createErrorJson(10, e));
            Log.d("Alarm error", "enable Error");
        }
    }

    private void disable(CallbackContext callbackContext) {
        try {
            cancelInterval();
            JSONObject r = new JSONObject();
            r.put("errorId", 2);
            r.put("errorInfo", "alarm disable");
            successCallBack(callbackContext, r);
        } catch(Exception e) {
            Log.d("Alarm error", "disable Error");
            callbackError(createErrorJson(10, e));
        }
    }

    private void setInterval(int interval) {
        System.out.println("dsandiandaodsaomfoas02："+interval);
        Context context = cordova.getActivity().getApplicationContext();
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent receiverIntent = new Intent(context, AlarmReceiver.class);

        // Android 12 (S) and later need an explicit mutability flag on a PendingIntent. Older
        // versions get no flags. Request code 0 with the same receiver intent matches the same
        // PendingIntent on every call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            alarmIntent = PendingIntent.getBroadcast(context, 0, receiverIntent,
                    PendingIntent.FLAG_IMMUTABLE);
        }else{
            alarmIntent = PendingIntent.getBroadcast(context, 0, receiverIntent,
                    0);
        }
        // One-shot alarm, interval minutes after now in elapsed time; interval 15 gives 15 * 60 *
        // 1000 = 900000 ms.
        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000L * interval, alarmIntent);
    }

    private void successCallBack(final CallbackContext callbackContext, final JSONObject arg_object) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, arg_object);
        // Keeping the callback open lets the same JavaScript callback receive later results
        // through callbackNotification or callbackError.
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void cancelInterval() {
        if(alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }
    }

    /**
     * Builds the errorId/errorInfo payload for failures; if a put fails it is only logged, and the
     * possibly partial object is still returned.
     */
    public static JSONObject createErrorJson(int id, Exception e) {
        JSONObject r = new JSONObject();
        try {
            r.put("errorId", id);
            r.put("errorInfo", e);
        } catch(Exception exception) {
            Log.d("create json fail:", exception.toString());
        }
        return r;
    }

    /**
     * Pushes a kept-open OK result to the last stored callback; does nothing before any execute
     * call.
     */
    public static void callbackNotification(final JSONObject arg_object) {
        if (connectionCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, arg_object);
            pluginResult.setKeepCallback(true);
            connectionCallbackContext.sendPluginResult(pluginResult);
        }
    }

    public static void callbackError(final JSONObject arg) {
        if (connectionCallbackContext != null) {
            // The error is sent from a new background thread, and the callback stays open so later
            // results can still arrive.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, arg);
                        pluginResult.setKeepCallback(true);
                        connectionCallbackContext.sendPluginResult(pluginResult);
                    } catch(Exception e) {
                        Log.d("Alarm error", "Service Error");
                    }
                }
            }).start();
        }
    }
}
