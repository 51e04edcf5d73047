/*
 * Calls the hello_interface channel of a Robolectric-started MainActivity as Dart would. It checks
 * that initialisation registers an SDK instance under the given appId with the mapped data centre.
 * It also checks that bad arguments or a destroyed activity fail with ERRORCODE_EXCEPTION and
 * register nothing.
 */
package com.vellalor.hello_interface

import com.moengage.core.DataCenter
import com.moengage.core.internal.SdkInstanceManager
import com.vellalor.selfie_mobile_flutter.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelloInterfacePluginTest {
    /**
     * Built in a property initialiser, so JUnit's fresh instance per test gives each test its own
     * activity.
     */
    private val host = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun call(args: Map<String, String>?, method: String = METHOD_NAME_INITIALIZE_MOENGAGE) =
        host.get().flutterEngine.dartExecutor.callFromDart("com.vellalor.hello_interface", method, args)

    @Test
    fun initMoEngageCreatesTheInstanceOnTheMappedDataCentre() {
        assertEquals(true, call(mapOf("appId" to "APP_2", "dataCenter" to "dataCenter_02")).value)
        // The string dataCenter_02 maps to DATA_CENTER_2, read back from the instance registered
        // under the appId that was passed.
        assertEquals(DataCenter.DATA_CENTER_2, SdkInstanceManager.getAllInstances().getValue("APP_2").initConfig.dataCenter)
    }

    @Test
    fun answersCode1ForBadArgumentsOrNoActivityAndNotImplementedForOtherMethods() {
        // The first call has no appId; the next one names a data centre the mapping does not know.
        assertEquals(ERRORCODE_EXCEPTION, call(mapOf("dataCenter" to "dataCenter_02")).errorCode)
        assertEquals(ERRORCODE_EXCEPTION, call(mapOf("appId" to "APP_X", "dataCenter" to "dataCenter_07")).errorCode)
        // After destroy, arguments that are otherwise valid still fail.
        host.destroy()
        assertEquals(ERRORCODE_EXCEPTION, call(mapOf("appId" to "APP_X", "dataCenter" to "dataCenter_02")).errorCode)
        assertFalse(SdkInstanceManager.getAllInstances().containsKey("APP_X"))
        // A method name the plugin does not know is answered as not implemented, even with null
        // arguments.
        assertTrue(call(null, "other").notImplemented)
    }
}
