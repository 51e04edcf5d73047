// Stand-in for the MoEngage SDK (not served by any registry): jobs and the per-instance task handler that
// runs them: synchronous jobs one after another on the instance's own thread, others on the shared pool.
package com.moengage.core.internal.executor

import com.moengage.core.internal.global.GlobalResources
import java.util.concurrent.Executors
import java.util.concurrent.Future

class Job(val tag: String, val isSynchronous: Boolean, val runnable: Runnable)

class TaskHandler {

    private val serialExecutor = Executors.newSingleThreadExecutor(GlobalResources.daemonThreads)

    fun submit(job: Job): Future<*> =
        if (job.isSynchronous) serialExecutor.submit(job.runnable) else GlobalResources.executor.submit(job.runnable)

    fun execute(job: Job) {
        submit(job)
    }
}
