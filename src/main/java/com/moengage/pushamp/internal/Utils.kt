package com.moengage.pushamp.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.SdkState

internal fun isFeatureEnabledForAnyInstance(context: Context, instances: Map<String, SdkInstance>): Boolean =
    instances.values.any {
        it.sdkState == SdkState.ENABLED && it.remoteConfig.isAppEnabled && it.remoteConfig.isPushAmpEnabled
    }

/**
 * The shortest interval any instance asks for; MINIMUM_SYNC_DELAY when there is no instance.
 */
internal fun getBackgroundSyncInterval(instances: Map<String, SdkInstance>): Long =
    instances.values.minOfOrNull { it.remoteConfig.pushAmpSyncInterval } ?: MINIMUM_SYNC_DELAY.toLong()

