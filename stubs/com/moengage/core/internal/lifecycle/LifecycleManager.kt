// Stand-in for the MoEngage SDK (not served by any registry): follows the app's activities and tells the
// background listeners when the last started activity stops.
package com.moengage.core.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import java.util.concurrent.CopyOnWriteArrayList

object LifecycleManager : Application.ActivityLifecycleCallbacks {

    private val backgroundListeners = CopyOnWriteArrayList<AppBackgroundListenerInternal>()
    private var application: Application? = null
    private var startedActivities = 0

    fun addBackgroundListener(listener: AppBackgroundListenerInternal) {
        backgroundListeners.add(listener)
    }

    /** Once per Application object (a new one is a new process). */
    internal fun followActivities(application: Application) {
        if (this.application === application) return
        this.application = application
        startedActivities = 0
        GlobalState.isForeground = false
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        GlobalState.isForeground = true
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities > 0) return
        GlobalState.isForeground = false
        backgroundListeners.forEach { it.onAppBackground(activity.applicationContext) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
