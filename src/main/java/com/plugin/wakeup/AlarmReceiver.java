/*
 * Turns a received broadcast into a wake-up notice: builds a JSON object with errorId 1 and the
 * text "wake up", and hands it to CordovaPluginWakeUp.callbackNotification.
 */
package com.plugin.wakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject r = new JSONObject();
            r.put("errorInfo", "wake up");
            r.put("errorId", 1);
            CordovaPluginWakeUp.callbackNotification(r);
        } catch(Exception e) {
            // An exception here is logged and not rethrown, so onReceive still returns normally.
            Log.d("Alarm error", "wake up Error");
        }
    }
}
