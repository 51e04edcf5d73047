/*
 * Robolectric tests of MainActivity. send calls the "com.example.send_intent" method channel as
 * Dart would and returns the reply, which exposes answered, value, errorCode and notImplemented.
 * The tests cover sharing text to an installed app, errors for an absent app, missing arguments or
 * an unknown method, and the window's protection against obscured touches and overlays.
 */
package com.vellalor.flip_mobile

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = run {
        // Granted on install from the manifest; by hand under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun send(args: Map<String, String>?, method: String = "sendDataToApp") =
        activity.flutterEngine.dartExecutor.callFromDart("com.example.send_intent", method, args)

    @Test
    fun sharesTextWithTheInstalledApp() {
        val share = ComponentName("com.chat", "com.chat.Share")
        with(shadowOf(activity.packageManager)) {
            // Registers a share target that resolves ACTION_SEND with text/plain in the com.chat
            // package.
            addActivityIfNotPresent(share)
            addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }

        val reply = send(mapOf("data" to "Hello", "packageName" to "com.chat"))

        // Success is an answered reply with a null value and no error code.
        assertTrue(reply.answered && reply.value == null && reply.errorCode == null)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Hello", "com.chat"),
            listOf(started.action, started.type, started.getStringExtra(Intent.EXTRA_TEXT), started.`package`))
    }

    @Test
    fun answersErrorsForMissingAppOrArgumentsAndNotImplementedForOtherMethods() {
        // A package with no matching activity gives APP_NOT_INSTALLED.
        assertEquals("APP_NOT_INSTALLED", send(mapOf("data" to "Hello", "packageName" to "com.absent")).errorCode)
        // Without "packageName" the call gives INVALID_ARGUMENTS.
        assertEquals("INVALID_ARGUMENTS", send(mapOf("data" to "Hello")).errorCode)
        assertTrue(send(null, "openApp").notImplemented)
        // None of the failing calls started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun filtersTouchesWhenObscuredAndHidesOverlays() {
        val content = activity.findViewById<View>(android.R.id.content)
        assertTrue(content.filterTouchesWhenObscured && content.rootView.filterTouchesWhenObscured)
        // Checks the private window flag that hides non-system overlay windows.
        assertTrue(activity.window.attributes.privateFlags and SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS != 0)
    }
}
