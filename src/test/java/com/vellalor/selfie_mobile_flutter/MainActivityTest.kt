/*
 * Starts MainActivity under Robolectric. The first test checks that ML Kit gets set up and that
 * both the hello_interface and upi_payment channels answer. The second checks that a failing ML
 * Kit setup on a second start is logged under the HelloInterfacePlugin tag rather than thrown.
 */
package com.vellalor.selfie_mobile_flutter

import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startRegistersBothPluginsAndAttachesThemToTheActivity() {
        val activity = start()
        val dart = activity.flutterEngine.dartExecutor

        assertNotNull(MlKitContext.getInstance())
        assertTrue(dart.callFromDart("com.vellalor.hello_interface", "other", null).notImplemented)
        dart.callFromDart("upi_payment", "payRequest", mapOf("PackageName" to "in.bank.one"))
        // payRequest shows up as an activity started for result with request code 123.
        assertEquals(123, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun mlKitFailureIsOnlyLogged() {
        start()
        start() // ML Kit is initialised already: MlKit.initialize throws IllegalStateException.
        assertTrue(ShadowLog.getLogsForTag("HelloInterfacePlugin").any { it.throwable is IllegalStateException })
    }
}
