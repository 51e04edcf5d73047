// Stand-in for the MoEngage SDK (not served by any registry): utilities.
package com.moengage.core.internal.utils

import android.Manifest
import android.app.job.JobInfo
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object CoreUtils {

    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** A network constraint needs ACCESS_NETWORK_STATE, so it is added only when granted. */
    fun addRequiredNetworkTypeToJob(context: Context, builder: JobInfo.Builder) {
        if (hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        }
    }
}

fun currentMillis(): Long = System.currentTimeMillis()
