// Stand-in for the MoEngage SDK (not served by any registry): the public entry point that builds an
// instance's configuration and initialises it.
package com.moengage.core

import android.app.Application
import com.moengage.core.config.FcmConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NotificationConfig
import com.moengage.core.config.PushKitConfig
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.SdkState
import com.moengage.pushamp.internal.PushAmpModuleManager

enum class DataCenter {
    DATA_CENTER_1, DATA_CENTER_2, DATA_CENTER_3, DATA_CENTER_4, DATA_CENTER_5, DATA_CENTER_6, DATA_CENTER_100
}

class MoEngage(internal val builder: Builder) {

    class Builder(internal val application: Application, appId: String, dataCenter: DataCenter) {
        internal val initConfig = InitConfig(appId, dataCenter)

        fun configureNotificationMetaData(config: NotificationConfig) = apply { initConfig.notificationConfig = config }
        fun configureLogs(config: LogConfig) = apply { initConfig.logConfig = config }
        fun configureFcm(config: FcmConfig) = apply { initConfig.fcmConfig = config }
        fun configurePushKit(config: PushKitConfig) = apply { initConfig.pushKitConfig = config }
        fun configureMoEngageEnvironment(config: MoEngageEnvironmentConfig) = apply { initConfig.environmentConfig = config }
        fun build() = MoEngage(this)
    }

    companion object {
        /**
         * Registers a new instance under its app id (replacing an earlier one), follows the app's
         * activity lifecycle and starts the modules present.
         */
        @JvmStatic
        fun initialiseDefaultInstance(moEngage: MoEngage, sdkState: SdkState) {
            val instance = SdkInstance(moEngage.builder.initConfig, sdkState)
            SdkInstanceManager.addInstance(instance, isDefault = true)
            LifecycleManager.followActivities(moEngage.builder.application)
            PushAmpModuleManager.initialiseModule()
            instance.logger.log(3) { "MoEngage initialised: ${instance.initConfig.appId}, $sdkState" }
        }
    }
}
