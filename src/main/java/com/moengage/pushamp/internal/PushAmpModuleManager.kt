package com.moengage.pushamp.internal

import android.content.Context
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.logger.Logger

/**
 * Manages the Push Amp module initialisation tasks
 *
 */
internal object PushAmpModuleManager : AppBackgroundListenerInternal {

    private var hasInitialised = false

    private val tag = "${MODULE_TAG}PushAmpModuleManager"

    private val lock = Any()

    /**
     * This will instantiate the required components for the Push Amp Module.
     * This will only be called once.
     *
     */

    fun initialiseModule() {
        // Fast path that skips the lock once initialised.
        if (hasInitialised) return

        synchronized(lock) {
            // Rechecked under the lock so that two racing callers register the background listener
            // only once.
            if (hasInitialised) return@initialiseModule

            Logger.print { "$tag initialiseModule() : Initialising Push Amp module" }

            // Listen for app background event
            LifecycleManager.addBackgroundListener(this)
            hasInitialised = true
        }
    }

    override fun onAppBackground(context: Context) {
        Logger.print { "$tag onAppBackground() : " }
        // Every move to the background reschedules the sync job, which replaces any pending one.
        BackgroundSyncManager.scheduleBackgroundSync(context)
    }
}
