// Stand-in for the MoEngage SDK (not served by any registry): the Flutter plugin's native initialiser.
package com.moengage.flutter

import android.content.Context
import com.moengage.core.MoEngage
import com.moengage.core.model.SdkState

object MoEInitializer {
    fun initialiseDefaultInstance(
        context: Context,
        builder: MoEngage.Builder,
        sdkState: SdkState,
        isLifecycleAwareCallbackEnabled: Boolean
    ) {
        MoEngage.initialiseDefaultInstance(builder.build(), sdkState)
    }
}
