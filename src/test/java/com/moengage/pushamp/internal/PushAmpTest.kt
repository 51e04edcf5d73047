/*
 * Robolectric tests of the push amp background sync. They use a local MoEngageServer whose base
 * URL is passed through the SERVER_URL system property, which is cleared after each test.
 * runSyncJob starts PushAmpSyncJob the way JobScheduler would, polls until the job reports
 * finished, then waits on each SDK instance's task handler so that fetched campaigns have been
 * turned into notifications. The tests cover scheduling on going to background, no scheduling when
 * push amp is off, showing and throttling campaigns, and server errors or a disabled SDK showing
 * nothing.
 */
package com.moengage.pushamp.internal

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import androidx.test.core.app.ApplicationProvider
import com.moengage.core.DataCenter
import com.moengage.core.MoEngage
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.model.SdkState
import com.moengage.server.MoEngageServer
import com.vellalor.flip_mobile.MainApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.util.concurrent.TimeUnit

private const val APP_ID = "YOUR_MOENGAGE_APP_ID"
private const val SERVER_URL = "moengage.server.url"

@RunWith(RobolectricTestRunner::class)
class PushAmpTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    private val scheduler = app.getSystemService(JobScheduler::class.java)!!
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun forgetServer() {
        System.clearProperty(SERVER_URL)
    }

    /**
     * Builds one activity, then pauses and stops it, so the app is seen as having gone to the
     * background.
     */
    private fun moveAppToBackground() = Robolectric.buildActivity(Activity::class.java).setup().pause().stop()

    private fun logs(text: String) = ShadowLog.getLogs().filter { text in it.msg }

    /**
     * "push_from" set to "moengage" marks the payload as a MoEngage campaign.
     */
    private fun campaign(title: String) = mapOf("push_from" to "moengage", "gcm_title" to title)

    /**
     * Titles are sorted so the order of posting doesn't matter.
     */
    private fun titles() = notifications.allNotifications.mapNotNull { it.extras.getString(Notification.EXTRA_TITLE) }.sorted()

    /** Runs PushAmpSyncJob as JobScheduler would and waits (bounded) for it and the fetches it started. */
    private fun runSyncJob() {
        val job = Robolectric.setupService(PushAmpSyncJob::class.java)
        // Job id 92001 is the same id the scheduler is expected to hold.
        val params = JobParameters(null, null, 92001, null, null, null, 0, false, false, false, null, null, null)
        assertTrue(job.onStartJob(params))
        // Up to 500 polls 20 ms apart, roughly 10 s in all.
        for (i in 0 until 500) if (!shadowOf(job).isJobFinished) Thread.sleep(20)
        assertTrue(shadowOf(job).isJobFinished)
        SdkInstanceManager.getAllInstances().values.forEach {
            // Waits up to 10 s per instance for a no-op job submitted after the fetch work.
            it.taskHandler.submit(Job("idle", true) {}).get(10, TimeUnit.SECONDS)
        }
    }

    @Test
    fun moduleStartsOnceAndBackgroundSchedulesSync() {
        // Robolectric has already created the app, so this second onCreate tests that the module
        // starts only once.
        app.onCreate()
        // Persisted jobs need RECEIVE_BOOT_COMPLETED, and a network constraint needs
        // ACCESS_NETWORK_STATE.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.ACCESS_NETWORK_STATE)
        moveAppToBackground()

        assertEquals(1, logs("Scheduling background sync job").size)
        val job = scheduler.getPendingJob(92001)!!
        assertEquals(PushAmpSyncJob::class.java.name, job.service.className)
        val interval = SdkInstanceManager.getAllInstances().getValue(APP_ID).remoteConfig.pushAmpSyncInterval
        assertEquals(interval, job.minLatencyMillis)
        // The latest start is one hour (3600000 ms) after the earliest; for example, an interval
        // of 900000 gives 4500000.
        assertEquals(interval + 3600000, job.maxExecutionDelayMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted)
    }

    @Test
    fun pushAmpDisabledEverywhereSchedulesNothing() {
        val instances = SdkInstanceManager.getAllInstances().values
        instances.forEach { it.remoteConfig.isPushAmpEnabled = false }
        try {
            moveAppToBackground()
        } finally {
            // Restored in finally so the other tests still see push amp enabled.
            instances.forEach { it.remoteConfig.isPushAmpEnabled = true }
        }
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun syncJobShowsNewCampaignsThenThrottlesWithinInterval() = MoEngageServer().use { server ->
        System.setProperty(SERVER_URL, server.baseUrl)
        server.addCampaign(APP_ID, 1, campaign("A"))
        server.addCampaign(APP_ID, 2, campaign("B"))
        // A campaign for another app id must not be shown.
        server.addCampaign("other-app", 3, campaign("X"))
        runSyncJob()
        assertEquals(listOf("A", "B"), titles())
        assertNotNull(scheduler.getPendingJob(92001))

        // A second run within the sync interval shows nothing new, even for a campaign with the
        // highest id.
        server.addCampaign(APP_ID, Long.MAX_VALUE, campaign("C"))
        runSyncJob()
        assertEquals(listOf("A", "B"), titles())
    }

    @Test
    fun serverErrorAndDisabledSdkShowNothing() = MoEngageServer().use { server ->
        server.addCampaign(APP_ID, 1, campaign("A"))
        // A path the server doesn't serve makes the fetch fail with a logged IOException.
        System.setProperty(SERVER_URL, server.baseUrl + "/missing")
        runSyncJob()
        assertTrue(logs("fetchAndShowCampaigns()").any { it.throwable is IOException })
        assertEquals(0, notifications.size())

        System.setProperty(SERVER_URL, server.baseUrl)
        runSyncJob()
        assertEquals(listOf("A"), titles())

        // Reinitialising in the DISABLED state makes the next sync log that the SDK is disabled
        // and show nothing.
        MoEngage.initialiseDefaultInstance(MoEngage.Builder(app, APP_ID, DataCenter.DATA_CENTER_3).build(), SdkState.DISABLED)
        server.addCampaign(APP_ID, Long.MAX_VALUE, campaign("B"))
        runSyncJob()
        assertTrue(logs("Account or SDK Disabled.").isNotEmpty())
        assertEquals(listOf("A"), titles())
    }
}
