// Stand-in for the MoEngage SDK (not served by any registry): configuration passed to MoEngage.Builder.
package com.moengage.core.config

import com.moengage.core.model.environment.MoEngageEnvironment

class NotificationConfig(
    val smallIcon: Int,
    val largeIcon: Int,
    val notificationColor: Int,
    val isMultipleNotificationInDrawerEnabled: Boolean,
    val isBuildingBackStackEnabled: Boolean,
    val isLargeIconDisplayEnabled: Boolean
)

/** level: 1 error, 2 warn, 3 info, 4 debug, 5 verbose. */
class LogConfig(val level: Int, val isEnabledForReleaseBuild: Boolean = false)

class FcmConfig(val isRegistrationEnabled: Boolean)

class PushKitConfig(val isRegistrationEnabled: Boolean)

class MoEngageEnvironmentConfig(val environment: MoEngageEnvironment)
