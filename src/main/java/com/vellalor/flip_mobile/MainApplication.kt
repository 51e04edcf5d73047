/*
 * Sets up the MoEngage SDK and Clarity once, when the app process starts. A MoEngage builder
 * collects notification icons, log settings, FCM and push kit flags, and the default environment.
 * MoEInitializer then starts the SDK in the enabled state, after which in-app display is requested
 * and a custom push listener is registered. Errors and Exceptions from that block are printed and
 * swallowed, so Clarity setup still runs afterwards.
 */
package com.vellalor.flip_mobile

import com.microsoft.clarity.Clarity
import com.microsoft.clarity.ClarityConfig
import com.moengage.core.DataCenter
import com.moengage.core.MoEngage
import com.moengage.core.config.FcmConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NotificationConfig
import com.moengage.core.config.PushKitConfig
import com.moengage.core.model.SdkState
import com.moengage.core.model.environment.MoEngageEnvironment
import com.moengage.flutter.MoEInitializer
import com.moengage.inapp.MoEInAppHelper
import com.moengage.pushbase.MoEPushHelper
import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication() {

  override fun onCreate() {
    super.onCreate()
    try{
      println("[CONFIG LOG]  initializing Moengage sdk")
    // DATA_CENTER_3 picks the MoEngage data region that this app ID belongs to.
    val builder = MoEngage.Builder(this,"YOUR_MOENGAGE_APP_ID", DataCenter.DATA_CENTER_3)
      .configureNotificationMetaData(
        NotificationConfig(
          R.drawable.icon_notification,
          R.drawable.icon_notification,
          -1,
          true,
          true,
          true
        )
      ).configureLogs(
        LogConfig(
          5, true
        )
      )
      .configureFcm(FcmConfig(true))
      .configurePushKit(PushKitConfig(true))
      .configureMoEngageEnvironment(
        MoEngageEnvironmentConfig(
          MoEngageEnvironment.DEFAULT)
      )

    // Must run after the builder is complete; the in-app and push helpers below are used only once
    // it returns.
    MoEInitializer.initialiseDefaultInstance(
      applicationContext,
      builder,
      SdkState.ENABLED,
      true
    )
      MoEInAppHelper.getInstance().showInApp(applicationContext)
      MoEPushHelper.getInstance().registerMessageListener(CustomPushMessageListener())
    } catch (err: Error) {
    println("[CONFIG LOG] Exception while initializing Moengage sdk")
    println("[CONFIG LOG] ${err.message}")
    println("[CONFIG LOG] ${err.localizedMessage}")
    } catch (err: Exception) {
    println("[CONFIG LOG] Error while initializing Moengage sdk")
    println("[CONFIG LOG] ${err.message}")
    println("[CONFIG LOG] ${err.localizedMessage}")
    }
    // Clarity initialisation sits outside the try, so an exception here is not caught by the
    // handlers above.
    val clarityConfig = ClarityConfig(
      "YOUR_CLARITY_PROJECT_ID"
    )

    Clarity.initialize(
      applicationContext,
      clarityConfig
    )
  }

  private val appId = "YOUR_APP_ID"

}
