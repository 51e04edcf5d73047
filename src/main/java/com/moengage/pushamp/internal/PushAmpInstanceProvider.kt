/*
 * Caches one PushAmpController and one PushAmpRepository per SdkInstance, each created on its
 * first request.
 */
package com.moengage.pushamp.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

/**
 * One controller and one repository per SDK instance.
 */
internal object PushAmpInstanceProvider {

    private val controllers = mutableMapOf<SdkInstance, PushAmpController>()
    private val repositories = mutableMapOf<SdkInstance, PushAmpRepository>()

    @Synchronized
    fun getControllerForInstance(sdkInstance: SdkInstance): PushAmpController =
        controllers.getOrPut(sdkInstance) { PushAmpController(sdkInstance) }

    /**
     * The synchronized getOrPut creates each object once per instance; the repository gets the
     * application context, not the caller's.
     */
    @Synchronized
    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): PushAmpRepository =
        repositories.getOrPut(sdkInstance) { PushAmpRepository(context.applicationContext, sdkInstance) }
}
