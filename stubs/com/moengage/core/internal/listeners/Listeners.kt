// Stand-in for the MoEngage SDK (not served by any registry): listeners the core calls back.
package com.moengage.core.internal.listeners

import android.content.Context
import com.moengage.core.internal.model.JobMeta

interface AppBackgroundListenerInternal {
    fun onAppBackground(context: Context)
}

fun interface OnJobCompleteListener {
    fun jobComplete(jobMeta: JobMeta)
}
