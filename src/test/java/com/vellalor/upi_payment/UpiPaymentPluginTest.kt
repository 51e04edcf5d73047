/*
 * Tests the upi_payment channel of MainActivity, with UPI apps faked in Robolectric's package
 * manager. getUPIApps must describe every installed app that handles a browsable VIEW intent on
 * the upi scheme. payRequest must launch the named app and answer Dart from that app's result.
 */
package com.vellalor.upi_payment

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import com.vellalor.flip_mobile.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpiPaymentPluginTest {
    private val activity = run {
        // Granted before the activity is built, so the permission is already held when setup runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun call(method: String, args: Map<String, String>? = null) =
        activity.flutterEngine.dartExecutor.callFromDart("upi_payment", method, args)

    /**
     * Makes pkg look like a UPI app: an activity pkg.Pay with the given label, a filter for
     * browsable VIEW intents on the upi scheme, and a 2 by 2 icon of one colour, so a decoded
     * pixel tells which app an icon came from.
     */
    private fun installUpiApp(pkg: String, label: String, color: Int) {
        val pay = ComponentName(pkg, "$pkg.Pay")
        val pm = shadowOf(activity.packageManager)
        pm.addActivityIfNotPresent(pay).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(pay, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("upi")
        })
        val icon = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        pm.setUnbadgedApplicationIcon(pkg, BitmapDrawable(activity.resources, icon))
    }

    @Test
    fun listsTheInstalledUpiAppsWithLabelsAndIcons() {
        // With no UPI app installed the answer is the empty string.
        assertEquals("", call("getUPIApps").value)
        installUpiApp("in.bank.one", "Bank One", Color.RED)
        installUpiApp("in.bank.two", "Bank Two", Color.BLUE)

        val text = call("getUPIApps").value as String
        val record = Regex("""packageName\|(.+?)\|\|AppName\|(.+?)\|\|AppIcon\|([^|]+)\|0""")
        val apps = record.findAll(text).map { it.groupValues }.toList()
        // Joining the matched records with one pipe must rebuild the whole text, as in
        // packageName|in.bank.one||AppName|Bank One||AppIcon|...|0|packageName|in.bank.two|..., so
        // nothing lies outside or between records.
        assertEquals(text, apps.joinToString("|") { it[0] })
        // Compared as a set, since the order of the apps is not checked.
        assertEquals(setOf(listOf("in.bank.one", "Bank One", Color.RED), listOf("in.bank.two", "Bank Two", Color.BLUE)),
            apps.map { (_, pkg, label, icon) ->
                val png = Base64.decode(icon, Base64.DEFAULT)
                listOf(pkg, label, BitmapFactory.decodeByteArray(png, 0, png.size).getPixel(1, 1))
            }.toSet())
    }

    @Test
    fun payRequestStartsTheUpiAppAndAnswersWithItsResponseOrNullWhenCancelled() {
        val args = mapOf("UpiId" to "shop@upi", "Name" to "Shop & Co", "Amount" to "10.00",
            "ID" to "T1", "Code" to "5411", "PackageName" to "in.bank.one")
        val reply = call("payRequest", args)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(123, "in.bank.one", 0, "upi://pay?pa=shop%40upi&pn=Shop%20%26%20Co&mc=5411&tr=T1&mode=03&am=10.00&cu=INR"),
            listOf(started.requestCode, started.intent.`package`, started.intent.flags, started.intent.dataString))
        assertEquals("Shop & Co", started.intent.data!!.getQueryParameter("pn"))
        // The Dart call is answered from the response extra of this result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("response", "Status=SUCCESS"))
        assertEquals("Status=SUCCESS", reply.value)

        val cancelled = call("payRequest", args)
        // A cancelled result with no data intent still answers the call, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.answered && cancelled.value == null)
    }
}
