// Stand-in for the Flutter embedding (not served by any registry): a plugin's link to the host
// activity and its results.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        listeners.add(listener);
    }

    /** Every listener is asked; true when one of them consumed the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean consumed = false;
        for (ActivityResultListener listener : new ArrayList<>(listeners)) {
            consumed |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return consumed;
    }
}
