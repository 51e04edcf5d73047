// Stand-in for the MoEngage SDK (not served by any registry): logging to logcat under the tag "MoEngage".
package com.moengage.core.internal.logger

import android.util.Log
import com.moengage.core.config.LogConfig

class Logger(private val logConfig: LogConfig) {

    /** Logs when level is within the instance's configured log level. */
    fun log(level: Int = 5, throwable: Throwable? = null, message: () -> String) {
        if (level <= logConfig.level) print(level, throwable, message)
    }

    companion object {
        fun print(level: Int = 5, throwable: Throwable? = null, message: () -> String) {
            val text = message()
            when (level) {
                1 -> Log.e("MoEngage", text, throwable)
                2 -> Log.w("MoEngage", text, throwable)
                3 -> Log.i("MoEngage", text, throwable)
                4 -> Log.d("MoEngage", text, throwable)
                else -> Log.v("MoEngage", text, throwable)
            }
        }
    }
}
