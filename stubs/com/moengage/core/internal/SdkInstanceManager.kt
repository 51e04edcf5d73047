// Stand-in for the MoEngage SDK (not served by any registry): the initialised instances, keyed by app id.
package com.moengage.core.internal

import com.moengage.core.internal.model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

object SdkInstanceManager {

    private val instances = ConcurrentHashMap<String, SdkInstance>()

    @Volatile
    var defaultInstance: SdkInstance? = null
        private set

    fun getAllInstances(): Map<String, SdkInstance> = instances.toMap()

    internal fun addInstance(instance: SdkInstance, isDefault: Boolean) {
        instances[instance.initConfig.appId] = instance
        if (isDefault) defaultInstance = instance
    }
}
