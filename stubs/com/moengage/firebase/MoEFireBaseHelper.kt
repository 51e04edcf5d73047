// Stand-in for the MoEngage SDK (not served by any registry): the FCM module's helper.
package com.moengage.firebase

import android.content.Context
import com.moengage.pushbase.internal.PushHelper

class MoEFireBaseHelper private constructor() {

    fun passPushPayload(context: Context, payload: Map<String, String>) {
        PushHelper.getInstance().handlePushPayload(context, payload)
    }

    companion object {
        private val instance = MoEFireBaseHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
