// Stand-in for the MoEngage SDK (not served by any registry): an initialised instance with its init config,
// remote config (defaults, as no config server answers here), logger and task handler.
package com.moengage.core.internal.model

import android.app.job.JobParameters
import com.moengage.core.DataCenter
import com.moengage.core.config.FcmConfig
import com.moengage.core.config.LogConfig
import com.moengage.core.config.MoEngageEnvironmentConfig
import com.moengage.core.config.NotificationConfig
import com.moengage.core.config.PushKitConfig
import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.listeners.OnJobCompleteListener
import com.moengage.core.internal.logger.Logger
import com.moengage.core.model.SdkState

class InitConfig(val appId: String, val dataCenter: DataCenter) {
    var notificationConfig = NotificationConfig(0, 0, -1, true, true, true)
    var logConfig = LogConfig(3)
    var fcmConfig = FcmConfig(true)
    var pushKitConfig: PushKitConfig? = null
    var environmentConfig: MoEngageEnvironmentConfig? = null
}

class RemoteConfig(
    @Volatile var isAppEnabled: Boolean = true,
    @Volatile var isPushAmpEnabled: Boolean = true,
    @Volatile var pushAmpSyncInterval: Long = 60 * 60 * 1000L
)

class SdkInstance(val initConfig: InitConfig, val sdkState: SdkState) {
    val remoteConfig = RemoteConfig()
    val logger = Logger(initConfig.logConfig)
    val taskHandler = TaskHandler()
}

class ModuleInfo(val moduleName: String, val version: String)

class JobMeta(val jobParameters: JobParameters, val isRescheduleRequired: Boolean)

class MoEJobParameters(val jobParameters: JobParameters, val jobCompleteListener: OnJobCompleteListener)
