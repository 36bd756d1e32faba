/*
 * Starts MainActivity and checks that each of the five plugins is registered under its class's
 * simple name, and that PluginManager returns an instance of that class for it.
 */
package com.elmevik.app.fieldforce;

import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.plugin.androidSystemVolumePlugin.AndroidSystemVolumePlugin;
import com.plugin.mediastore.AndroidMediaStorePlugin;
import com.plugin.wakeup.CordovaPluginWakeUp;
import dalveza.cordova.plugin.nativegeolocation.CordovaPluginNativeGeolocation;
import org.apache.cordova.appcrashhandler.AppCrashHandler;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheFivePluginsRegisteredByName() {
        // Bridge.plugins finds the web view by the id 100, which exists only after start() has run
        // the activity's setup.
        PluginManager plugins = Bridge.plugins(Bridge.start());
        assertTrue(plugins.getPlugin("AndroidSystemVolumePlugin") instanceof AndroidSystemVolumePlugin);
        assertTrue(plugins.getPlugin("AndroidMediaStorePlugin") instanceof AndroidMediaStorePlugin);
        assertTrue(plugins.getPlugin("CordovaPluginWakeUp") instanceof CordovaPluginWakeUp);
        assertTrue(plugins.getPlugin("CordovaPluginNativeGeolocation") instanceof CordovaPluginNativeGeolocation);
        assertTrue(plugins.getPlugin("AppCrashHandler") instanceof AppCrashHandler);
    }
}
