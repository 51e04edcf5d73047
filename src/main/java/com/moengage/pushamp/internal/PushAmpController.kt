package com.moengage.pushamp.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

internal class PushAmpController(private val sdkInstance: SdkInstance) {

    // Set once campaigns were fetched and shown in this process; with the last sync time it
    // throttles further fetches.
    @Volatile
    private var hasSyncedInSession = false

    fun setHasSyncedInSession(hasSynced: Boolean) {
        hasSyncedInSession = hasSynced
    }

    fun onBackgroundSync(context: Context) {
        CampaignHandler(sdkInstance).fetchAndShowCampaignsIfRequired(context, hasSyncedInSession, fromAppOpen = false)
    }
}
