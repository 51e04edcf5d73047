/*
 * Hosts the Flutter UI and opens one method channel through which Dart can hand a plain-text
 * payload to another installed app, chosen by package name. configureFlutterEngine registers the
 * handler. Each "sendDataToApp" call pulls two string arguments and passes them, with the reply
 * object, to sendIntentToApp, which answers with success or one of three error codes. onCreate
 * separately turns on touch filtering, so input that arrives while another window covers the app
 * is dropped.
 */
package com.vellalor.flip_mobile

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterFragmentActivity() {

    /**
     * Dart must open a channel under this exact name, or its calls never reach the handler below.
     */
    private val CHANNEL = "com.example.send_intent"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)


        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "sendDataToApp") {
                // Missing or non-string arguments come back as null and are rejected in
                // sendIntentToApp.
                val data = call.argument<String>("data")
                val packageName = call.argument<String>("packageName")
                sendIntentToApp(data, packageName, result)
            } else {
                // Any other method name is answered as not implemented, which Flutter surfaces on
                // the Dart side as a MissingPluginException.
                result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialiseGlobalTouchFiltering();
    }

    // Ignores touches delivered while another window obscures the app (tapjacking protection).
    private fun initialiseGlobalTouchFiltering() {
        // If the activity lookup yields null, the decor view is searched for the same content id.
        val contentView = findViewById<View>(android.R.id.content)
            ?: window.decorView.findViewById<View>(android.R.id.content)
        contentView.rootView.filterTouchesWhenObscured = true
        contentView.filterTouchesWhenObscured = true
        // setHideOverlayWindows only exists from API 31 (S), so older devices rely on touch
        // filtering alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setHideOverlayWindows(true)
        }
    }

    private fun sendIntentToApp(data: String?, packageName: String?, result: MethodChannel.Result) {
        // Both arguments are required; if either is null, nothing is launched and
        // INVALID_ARGUMENTS is returned.
        if (data != null && packageName != null) {
            try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, data)
                    setPackage(packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                val packageManager: PackageManager = packageManager
                // setPackage limits the match to the target app. An empty list means no activity
                // there accepts ACTION_SEND with text/plain, even if the app is installed.
                val activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

                if (activities.isNotEmpty()) {
                    startActivity(intent)
                    result.success(null)
                } else {
                    result.error("APP_NOT_INSTALLED", "The app is not installed", null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                result.error("UNKNOWN_ERROR", e.message, null)
            }
        } else {
            result.error("INVALID_ARGUMENTS", "Data or packageName is null", null)
        }
    }

}
