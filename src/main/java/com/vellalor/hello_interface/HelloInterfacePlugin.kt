/*
 * Bridges a Flutter method channel named "com.vellalor.hello_interface" to two native SDKs. ML Kit
 * is initialised once, as soon as the engine attaches. MoEngage is set up only when Dart sends
 * INIT-MOENGAGE with appId and dataCenter arguments. That setup takes the Application from the
 * attached activity, so the activity callbacks must have run first. Every setup failure is
 * reported back through result.error with a code from Constants.
 */
package com.vellalor.hello_interface

import android.app.Application
import android.util.Log
import com.google.mlkit.common.MlKit
import com.moengage.core.DataCenter
import com.moengage.core.MoEngage
import com.moengage.core.config.LogConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.model.SdkState
import com.moengage.core.model.environment.MoEngageEnvironment
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

private const val LOGTAG = "HelloInterfacePlugin"

class HelloInterfacePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private var flutterPluginBinding: FlutterPluginBinding? = null
    private var channel: MethodChannel? = null
    /**
     * Non-null only between an activity attach and detach. initializeMoengage dereferences it with
     * !!, so a call with no activity throws NullPointerException, which the Exception branch
     * reports with ERRORCODE_EXCEPTION.
     */
    private var activityPluginBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.vellalor.hello_interface")
        channel!!.setMethodCallHandler(this)
        // Must be assigned before initializeMlKitContext runs, because that method reads the
        // application context through this field with !!.
        this.flutterPluginBinding = flutterPluginBinding
        initializeMlKitContext()
    }

    private fun initializeMlKitContext() {
        try {
            MlKit.initialize(flutterPluginBinding!!.applicationContext)
            Log.i(LOGTAG, "MlKit context has been initialized successfully")
        } catch (error: Error) {
            Log.e(LOGTAG, "Error occurred while initializing Mlkit context", error)
        } catch (exception: Exception) {
            Log.e(LOGTAG, "Error occurred while initializing Mlkit context", exception)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if(call.method == METHOD_NAME_INITIALIZE_MOENGAGE) {
            initializeMoengage(call, result)
        } else {
            // Any method name other than INIT-MOENGAGE gets notImplemented.
            result.notImplemented()
        }
    }

    private fun initializeMoengage(call: MethodCall, result: Result) {
        try {
            // A missing or null argument throws here, and the Exception branch turns it into
            // ERRORCODE_EXCEPTION with the message "No appId found" as details.
            val appId = call.argument<String>("appId") ?: throw Exception("No appId found")
            val dataCenter = call.argument<String>("dataCenter") ?: throw Exception("No dataCenter found")
            val application: Application = activityPluginBinding!!.activity.application
            val mappedDataCenter = mapMoengageDataCenter(dataCenter)
            val moengageBuilder = MoEngage.Builder(application, appId, mappedDataCenter)
                .configureLogs(LogConfig(3))
                .configureMoEngageEnvironment(MoEngageEnvironmentConfig(MoEngageEnvironment.DEFAULT))
                .build()
            // The default instance is initialised with the SDK enabled, and only then does Dart
            // get true.
            MoEngage.initialiseDefaultInstance(moengageBuilder, SdkState.ENABLED)
            Log.i(LOGTAG, "Moengage SDK for $appId has been initialized successfully")
            result.success(true)
        } catch (error: Error) {
            Log.e(LOGTAG, "Error occurred while initializing Moengage", error)
            result.error(ERRORCODE_ERROR, "Exception occurred while initializing Moengage", error.message)
        } catch (exception: Exception) {
            Log.e(LOGTAG, "Error occurred while initializing Moengage", exception)
            result.error(ERRORCODE_EXCEPTION, "Error occurred while initializing Moengage", exception.message)
        }
    }

    /**
     * Matches exact, case-sensitive strings: "dataCenter_02" gives DATA_CENTER_2, while
     * "dataCenter_7" or "DataCenter_01" throws, and the caller reports that as
     * ERRORCODE_EXCEPTION.
     */
    private fun mapMoengageDataCenter(dataCenter: String): DataCenter {
        return when(dataCenter) {
            "dataCenter_01" -> DataCenter.DATA_CENTER_1
            "dataCenter_02" -> DataCenter.DATA_CENTER_2
            "dataCenter_03" -> DataCenter.DATA_CENTER_3
            "dataCenter_04" -> DataCenter.DATA_CENTER_4
            "dataCenter_05" -> DataCenter.DATA_CENTER_5
            "dataCenter_06" -> DataCenter.DATA_CENTER_6
            "dataCenter_100" -> DataCenter.DATA_CENTER_100
            else -> throw Exception("Invalid dataCenter provided")
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // The handler is cleared before the channel reference is dropped, so no further calls
        // reach this instance.
        channel!!.setMethodCallHandler(null)
        channel = null
        flutterPluginBinding = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityPluginBinding = binding
    }

    override fun onDetachedFromActivity() {
        activityPluginBinding = null
    }

    /**
     * The binding stays null until onReattachedToActivityForConfigChanges, so an INIT-MOENGAGE
     * arriving in between fails.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityPluginBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityPluginBinding = binding
    }
}
