package com.plugin.androidSystemVolumePlugin;

import android.content.Context;
import android.media.AudioManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that sets Android's music stream volume. "largestVolume" raises it to the stream
 * maximum, "mediumVolume" sets index 7, and "originalVolume" restores the level saved by the last
 * of those two. Each action reports the stream maximum, not the level it set.
 */
public class AndroidSystemVolumePlugin extends CordovaPlugin {

	private AudioManager audioManager;
	private Context context;
	/**
	 * Saved by largestVolume or mediumVolume; it stays 0 until one of them runs, so calling
	 * originalVolume first sets the stream to 0.
	 */
	private int original;

	public AndroidSystemVolumePlugin() {
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("largestVolume")) {
			this.largestVolume(args.getString(0), callbackContext);
			return true;
		} else if (action.equals("mediumVolume")) {
			this.mediumVolume(args.getString(0), callbackContext);
			return true;

		} else if (action.equals("originalVolume")) {
			this.originalVolume(args.getString(0), callbackContext);
			return true;

		} else {
			return false;
		}
	}

	private void largestVolume(String message, CallbackContext callbackContext) {
		context = cordova.getActivity().getApplicationContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Calling this again after raising the volume saves the maximum here, so a later restore
		// no longer reaches the earlier level.
		original = audioManager.getStreamVolume(audioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(audioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
		System.out.println(audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC));
		System.out.println("----------------largestVolume--------------------");
		callbackContext.success(audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC));
	}

	private void mediumVolume(String message, CallbackContext callbackContext) {

		context = cordova.getActivity().getApplicationContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		original = audioManager.getStreamVolume(audioManager.STREAM_MUSIC);
		// 7 is an absolute index, not scaled to getStreamMaxVolume.
		audioManager.setStreamVolume(audioManager.STREAM_MUSIC, 7, AudioManager.FLAG_PLAY_SOUND);
		System.out.println("----------------mediumVolume--------------------");
		callbackContext.success(audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC));
	}

	private void originalVolume(String message, CallbackContext callbackContext) {

		context = cordova.getActivity().getApplicationContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, original, AudioManager.FLAG_PLAY_SOUND);
		System.out.println("----------------originalVolume--------------------");
		callbackContext.success(audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC));
	}
}
