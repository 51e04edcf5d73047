/*
 * Adds each plugin to the engine's plugin registry in turn. Each addition sits in its own try
 * block, so one that throws is logged under TAG and the registrations after it still run.
 */
package io.flutter.plugins;

import android.util.Log;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine, as the Flutter tool generates it.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.vellalor.hello_interface.HelloInterfacePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin hello_interface, com.vellalor.hello_interface.HelloInterfacePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.vellalor.upi_payment.UpiPaymentPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin upi_payment, com.vellalor.upi_payment.UpiPaymentPlugin", e);
    }
  }
}
