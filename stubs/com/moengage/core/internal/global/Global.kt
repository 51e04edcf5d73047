// Stand-in for the MoEngage SDK (not served by any registry): process-wide resources and state.
package com.moengage.core.internal.global

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

object GlobalResources {
    internal val daemonThreads = ThreadFactory { Thread(it, "MoEngage").apply { isDaemon = true } }
    val executor: ExecutorService = Executors.newCachedThreadPool(daemonThreads)
}

object GlobalState {
    /** Kept by LifecycleManager: true while an activity of the app is started. */
    @Volatile
    var isForeground = false
}
