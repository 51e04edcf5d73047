/*
 * Schedules and runs a repeating background sync of push amp campaigns through Android's
 * JobScheduler. scheduleBackgroundSync books a job only when isFeatureEnabledForAnyInstance is
 * true for the current SDK instances. When the job fires, onBackgroundSync runs on the shared
 * executor, syncs every instance, then schedules the next job and reports completion, so the cycle
 * continues. Both the app-background path and the job's own reschedule go through one lock, so
 * scheduling calls never overlap.
 */
package com.moengage.pushamp.internal

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import androidx.annotation.RestrictTo
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.JobMeta
import com.moengage.core.internal.model.MoEJobParameters
import com.moengage.core.internal.utils.CoreUtils
import java.util.concurrent.CountDownLatch

/**
 * Controls the transmission of campaign anytime the application is in the background.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object BackgroundSyncManager {

    internal val tag = "${MODULE_TAG}BackgroundSyncManager"

    private val lock = Any()

    fun scheduleBackgroundSync(context: Context) {
        synchronized(lock) {
            try {
                val instances = SdkInstanceManager.getAllInstances()
                if (isFeatureEnabledForAnyInstance(context, instances))
                    scheduleSyncJob(context, getBackgroundSyncInterval(instances))
            } catch (e: Exception) {
                Logger.print(1, e) { "$tag scheduleBackgroundSync() : " }
            }
        }
    }

    private fun scheduleSyncJob(context: Context, minimumDelayDuration: Long) {
        Logger.print { "$tag scheduleSyncJob() : Scheduling background sync job" }
        val jobServiceComponentName = ComponentName(context, PushAmpSyncJob::class.java)
        // The job id is fixed, so each schedule call replaces any pending job with that id instead
        // of adding another.
        val jobInfoBuilder = JobInfo.Builder(92001, jobServiceComponentName)
            .apply {
                // Deadline is relative: one hour past the minimum latency
                val afterTwoHours = minimumDelayDuration + 3600000
                setOverrideDeadline(afterTwoHours)
                setMinimumLatency(minimumDelayDuration)
                CoreUtils.addRequiredNetworkTypeToJob(context, this)
                // JobScheduler rejects persisted jobs without this permission, so the job is only
                // made to survive reboots when the permission is held.
                if (CoreUtils.hasPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                    setPersisted(true)
                }
            }
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val result = jobScheduler.schedule(jobInfoBuilder.build())
        Logger.print { "$tag scheduleSyncJob() : Schedule result: $result" }
    }

    fun onBackgroundSync(context: Context, jobParameters: MoEJobParameters) {
        GlobalResources.executor.submit {
            syncCampaigns(context)
            // Rescheduling comes after the sync and before completion is reported, so a pending
            // job is in place for the next cycle.
            scheduleBackgroundSync(context)
            jobParameters.jobCompleteListener.jobComplete(
                JobMeta(jobParameters.jobParameters, false)
            )
        }
    }

    private fun syncCampaigns(context: Context) {
        val instances = SdkInstanceManager.getAllInstances()
        // One count per instance; await blocks the executor thread until every instance's job has
        // run, and with no instances it returns at once.
        val countDownLatch = CountDownLatch(instances.size)
        for ((_, instance) in instances) {
            instance.taskHandler.submit(Job(TAG_BACKGROUND_DATA_SYNC, true) {
                // The latch is counted down even when the app is in the foreground and the sync is
                // skipped, so await still returns.
                if (!GlobalState.isForeground)
                    PushAmpInstanceProvider.getControllerForInstance(instance).onBackgroundSync(context)
                countDownLatch.countDown()
            })
        }
        countDownLatch.await()
    }
}
