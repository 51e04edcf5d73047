// Stand-in for the MoEngage SDK (not served by any registry): in-app messages. No in-app campaign reaches
// this stand-in, so there is never one to show.
package com.moengage.inapp

import android.content.Context
import com.moengage.core.internal.logger.Logger

class MoEInAppHelper private constructor() {

    fun showInApp(context: Context) {
        Logger.print(3) { "InApp showInApp() : no in-app campaign to show" }
    }

    companion object {
        private val instance = MoEInAppHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
