/*
 * Drives AndroidSystemVolumePlugin through the bridge against Robolectric's AudioManager, with the
 * music stream starting at 3. largestVolume, mediumVolume and originalVolume each set the stream
 * and each answer the maximum, 15, as text. An unknown action is left unhandled.
 */
package com.plugin.androidSystemVolumePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioManager;

import com.elmevik.app.fieldforce.Bridge;
import com.elmevik.app.fieldforce.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidSystemVolumePluginTest {

    @Test
    public void setsTheMusicStreamAndRestoresTheSavedLevel() throws Exception {
        MainActivity activity = Bridge.start();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        assertEquals("15", volume(activity, "largestVolume"));
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("15", volume(activity, "originalVolume"));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("15", volume(activity, "mediumVolume"));
        // 7 is half of 15, rounded down.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // originalVolume brings back 3 again after mediumVolume, not the 15 that largestVolume set
        // before it.
        volume(activity, "originalVolume");
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // execute returns false for an action it does not know.
        assertFalse(Bridge.exec(activity, "AndroidSystemVolumePlugin", "muteVolume", "[\"x\"]").handled);
    }

    private String volume(MainActivity activity, String action) throws Exception {
        return Bridge.exec(activity, "AndroidSystemVolumePlugin", action, "[\"x\"]").last().getMessage();
    }
}
