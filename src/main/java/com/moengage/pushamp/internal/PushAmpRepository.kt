/*
 * Fetches push campaigns from the server over HttpURLConnection. It keeps, per app id, the time of
 * the last successful fetch, which the next request sends as its last-updated parameter.
 */
package com.moengage.pushamp.internal

import android.content.Context
import android.net.Uri
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.RestConfig
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.model.SdkState
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class CampaignsResponse(val campaigns: List<Map<String, String>>)

internal class PushAmpRepository(context: Context, private val sdkInstance: SdkInstance) {

    /**
     * The file name carries the app id, so instances with different app ids keep separate sync
     * times.
     */
    private val preferences =
        context.getSharedPreferences("pushamp_${sdkInstance.initConfig.appId}", Context.MODE_PRIVATE)

    /**
     * Returns 0 when no fetch has succeeded yet.
     */
    fun getLastSyncTime(): Long = preferences.getLong(KEY_LAST_SYNC_TIME, 0)

    /**
     * Asks the server for the campaigns updated since the last sync; the sync time is saved only
     * after a successful fetch.
     */
    fun fetchCampaigns(fromAppOpen: Boolean): CampaignsResponse {
        // Refuses before opening any connection when the app is disabled remotely or the SDK is
        // not enabled.
        if (!sdkInstance.remoteConfig.isAppEnabled || sdkInstance.sdkState != SdkState.ENABLED) {
            throw NetworkRequestDisabledException()
        }
        val uri = Uri.parse(RestConfig.baseUrl).buildUpon()
            .appendEncodedPath("v1/pushamp")
            .appendPath(sdkInstance.initConfig.appId)
            .appendQueryParameter(PARAM_LAST_UPDATED, getLastSyncTime().toString())
            .appendQueryParameter("on_app_open", fromAppOpen.toString())
            .build()
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Campaign fetch failed: HTTP ${connection.responseCode}")
            }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val campaigns = json.getJSONArray("campaigns")
            val response = CampaignsResponse((0 until campaigns.length()).map { index ->
                val campaign = campaigns.getJSONObject(index)
                // getString coerces non-string values, so {"id":"a","ttl":5} becomes a map of id
                // to "a" and ttl to "5".
                campaign.keys().asSequence().associateWith { campaign.getString(it) }
            })
            // Written only after the response has parsed, so a non-200 reply or a JSONException
            // leaves the old sync time and the next fetch asks for the same range; apply() writes
            // asynchronously.
            preferences.edit().putLong(KEY_LAST_SYNC_TIME, currentMillis()).apply()
            return response
        } finally {
            // Runs whether the fetch returned or threw.
            connection.disconnect()
        }
    }

    private companion object {
        const val KEY_LAST_SYNC_TIME = "last_sync_time"
        const val TIMEOUT_MILLIS = 10000
    }
}
