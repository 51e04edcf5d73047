/*
 * Robolectric creates MainApplication before each test, so the first test only inspects what
 * onCreate set up: the MoEngage config for the app id, the push message listener and the Clarity
 * config. The second test calls onCreate again while every log line throws. It shows that an
 * exception raised inside MoEngage initialisation does not escape onCreate.
 */
package com.vellalor.flip_mobile

import com.microsoft.clarity.Clarity
import com.moengage.core.DataCenter
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.pushbase.MoEPushHelper
import java.io.OutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun startInitialisesMoEngageAndClarity() {
        val config = SdkInstanceManager.getAllInstances().getValue("YOUR_MOENGAGE_APP_ID").initConfig
        assertEquals(DataCenter.DATA_CENTER_3, config.dataCenter)
        assertEquals(R.drawable.icon_notification, config.notificationConfig.smallIcon)
        assertTrue(config.fcmConfig.isRegistrationEnabled && config.pushKitConfig!!.isRegistrationEnabled)
        assertTrue(MoEPushHelper.getInstance().messageListener is CustomPushMessageListener)
        assertEquals("YOUR_CLARITY_PROJECT_ID", Clarity.config!!.projectId)
        assertSame(app, Clarity.context)
    }

    @Test
    fun failureInsideMoEngageInitIsCaught() {
        // MoEngage logs while it initialises: a failing log throws inside.
        var thrown = false
        // While stream is set, ShadowLog writes each log line to it, so every log now throws.
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(x: String?) {
                thrown = true
                throw IllegalStateException("log unavailable")
            }
        }
        try {
            app.onCreate()
        } finally {
            // Reset in finally so later tests log normally.
            ShadowLog.stream = null
        }
        // thrown proves a log was attempted, so onCreate really did face the exception.
        assertTrue(thrown)
    }
}
