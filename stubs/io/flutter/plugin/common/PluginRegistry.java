// Stand-in for the Flutter embedding (not served by any registry): listener interfaces for plugins.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        /** Returns true when the listener consumed the result. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
