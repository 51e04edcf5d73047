// Stand-in for the Flutter embedding (not served by any registry): registers the app's plugins
// through the registrant that the app holds, io.flutter.plugins.GeneratedPluginRegistrant, found
// by reflection as the embedding is built apart from the app.
package io.flutter.embedding.engine.plugins.util;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegister {
    private static final String TAG = "GeneratedPluginsRegister";

    private GeneratedPluginRegister() {
    }

    public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.e(TAG, "Tried to automatically register plugins with FlutterEngine but could not", e);
        }
    }
}
