/*
 * Flutter host activity with no overrides, inheriting FlutterActivity behaviour unchanged.
 */
package com.vellalor.selfie_mobile_flutter

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {

}
