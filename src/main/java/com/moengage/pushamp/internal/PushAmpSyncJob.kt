/*
 * A JobService that hands each started job to BackgroundSyncManager and ends the job through the
 * callback it passes.
 */
package com.moengage.pushamp.internal

import android.app.job.JobParameters
import android.app.job.JobService
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.MoEJobParameters

/**
 * Background campaign sync scheduled by BackgroundSyncManager; the job finishes when the sync
 * reports completion.
 */
class PushAmpSyncJob : JobService() {

    private val tag = "${MODULE_TAG}PushAmpSyncJob"

    override fun onStartJob(params: JobParameters): Boolean {
        Logger.print { "$tag onStartJob() : " }
        BackgroundSyncManager.onBackgroundSync(applicationContext, MoEJobParameters(params) { jobMeta ->
            jobFinished(jobMeta.jobParameters, jobMeta.isRescheduleRequired)
        })
        // True keeps the job alive until the callback calls jobFinished.
        return true
    }

    /**
     * False means a job stopped by the system is not rescheduled.
     */
    override fun onStopJob(params: JobParameters): Boolean = false
}
