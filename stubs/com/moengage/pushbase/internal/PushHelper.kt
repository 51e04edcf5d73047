// Stand-in for the MoEngage SDK (not served by any registry): push handling: a payload goes to the registered
// message listener.
package com.moengage.pushbase.internal

import android.content.Context
import com.moengage.pushbase.MoEPushHelper

class PushHelper private constructor() {

    fun handlePushPayload(context: Context, payload: Map<String, String>) {
        MoEPushHelper.getInstance().messageListener.onMessageReceived(context, payload)
    }

    companion object {
        private val instance = PushHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
