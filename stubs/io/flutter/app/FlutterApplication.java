// Stand-in for the Flutter embedding (not served by any registry): the application base class of a
// Flutter app.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
