// Stand-in for Microsoft Clarity (not served by any registry): the analytics SDK's entry point. It
// only records the context and config it was initialised with.
package com.microsoft.clarity

import android.content.Context

object Clarity {
    var context: Context? = null
        private set
    var config: ClarityConfig? = null
        private set

    @JvmStatic
    fun initialize(context: Context, config: ClarityConfig) {
        this.context = context
        this.config = config
    }
}
