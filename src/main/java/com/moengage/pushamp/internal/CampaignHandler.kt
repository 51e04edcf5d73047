/*
 * Fetches push amp campaigns for one SDK instance and hands each one to the push payload handler.
 * fetchAndShowCampaignsIfRequired decides whether a sync is due and queues fetchAndShowCampaigns
 * on the instance's task handler. That method fetches, shows and then marks the session as synced,
 * a flag the next due-check receives as hasSyncedInSession.
 */
package com.moengage.pushamp.internal

import android.content.Context
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.pushbase.internal.PushHelper

class CampaignHandler(private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}CampaignHandler"

    fun fetchAndShowCampaignsIfRequired(
        context: Context,
        hasSyncedInSession: Boolean,
        fromAppOpen: Boolean,
    ) {
        try {
            val repository = PushAmpInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // App-open syncs use the fixed minimum delay; other callers use the background
            // interval computed over all SDK instances.
            val duration = if (fromAppOpen) MINIMUM_SYNC_DELAY.toLong() else {
                getBackgroundSyncInterval(SdkInstanceManager.getAllInstances())
            }
            // Handles in-session sync check
            if (hasSyncedInSession && (repository.getLastSyncTime() + duration > currentMillis())) {
                // Skips only when a sync already happened this session and the window is still
                // open: a last sync at 1,000,000 with duration 900,000 skips any call before
                // 1,900,000. Without a session sync it always queues a fetch.
                return
            }
            sdkInstance.taskHandler.execute(Job(TAG_PUSH_AMP_SERVER_SYNC, true) {
                fetchAndShowCampaigns(context, fromAppOpen)
            })
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag fetchAndShowCampaignsIfRequired() " }
        }
    }

    fun fetchAndShowCampaigns(context: Context, fromAppOpen: Boolean) {
        try {
            sdkInstance.logger.log { "$tag fetchAndShowMessages() : " }
            val repository = PushAmpInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val campaignsList = repository.fetchCampaigns(fromAppOpen).campaigns
            showCampaigns(context, campaignsList)
            // Set only after every campaign was handed over; an exception earlier leaves it
            // unchanged, so the next due-check does not skip.
            PushAmpInstanceProvider.getControllerForInstance(sdkInstance).setHasSyncedInSession(true)
        } catch (e: Exception) {
            // A disabled account or SDK is logged without the exception attached; other failures
            // include it.
            if (e is NetworkRequestDisabledException)
                sdkInstance.logger.log(1) { "$tag fetchAndShowCampaigns() : Account or SDK Disabled." }
            else
                sdkInstance.logger.log(1, e) { "$tag fetchAndShowCampaigns() " }
        }
    }

    private fun showCampaigns(context: Context, campaigns: List<Map<String, String>>) {
        sdkInstance.logger.log { "$tag showCampaigns() : " }
        campaigns.forEach {
            sdkInstance.logger.log { "$tag showCampaigns(): $it" }
            PushHelper.getInstance().handlePushPayload(context, it)
        }
    }
}
