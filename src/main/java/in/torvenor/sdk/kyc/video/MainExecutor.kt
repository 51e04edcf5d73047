package `in`.torvenor.sdk.kyc.video

import android.content.Context
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor

/** The executor that runs tasks on the main thread of the given context. */
fun mainExecutor(context: Context): Executor = ContextCompat.getMainExecutor(context)
