package com.vellalor.upi_payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.ByteArrayOutputStream

class UpiPaymentPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener{
    private lateinit var channel: MethodChannel
    private lateinit var mcontext: Context
    /**
     * Holds the pending payRequest reply until onActivityResult; a later payRequest replaces it.
     */
    private lateinit var mResult: Result
    /**
     * Set on attach and reattach, cleared on either detach; payRequest checks it before starting
     * anything.
     */
    var act: Activity? = null
    /**
     * Tags the payment activity so onActivityResult can tell its reply from other results.
     */
    private final val UPI_REQUEST_CODE = 123

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        mcontext = flutterPluginBinding.getApplicationContext()
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "upi_payment")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        act = binding.getActivity()
        // Registering here is what lets this plugin's onActivityResult see the UPI app's reply.
        binding.addActivityResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        act = binding.getActivity()
        binding.addActivityResultListener(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {        
        if (call.method.equals("getUPIApps")) {
            listUpi(result);
        } else if(call.method.equals("payRequest")) {
            payRequest(call, result);
        } else  {
            result.notImplemented();
        }
    }

    private fun listUpi(result: Result) {
        val pm = mcontext.packageManager
        var text = "";
                            
        // Query the apps that handle upi://pay links
        val uri = Uri.Builder().scheme("upi").authority("pay").build()
        val main = Intent(Intent.ACTION_MAIN, null)
        main.addCategory(Intent.CATEGORY_BROWSABLE)
        main.action = Intent.ACTION_VIEW
        main.data = uri
        
        // Flags 0 add no extra match options, and every resolving activity is returned. An empty
        // list leaves text as "", which is sent unchanged.
        val infos = mcontext.packageManager.queryIntentActivities(main, 0)

        for (info in infos) {
            Log.e("FLIP UPI", "app list: $info")
            val p = info.activityInfo
            val packageName = p.packageName
            // Each app adds "packageName|p||AppName|label||AppIcon|base64|0|", so one app yields
            // "packageName|a.b||AppName|X||AppIcon|<b64>|0|" before trimming.
            text += "packageName|$packageName||"
            text += "AppName|" + info.loadLabel(pm) + "||"
            val d = info.loadIcon(pm)
            text += "AppIcon|" + getBase64FromDrawable(d) + "|0|"
        }

        // Drops only the final "|", so the last entry ends in "|0" while every earlier entry ends
        // in "|0|".
        if(text.length > 0) {
            text = text.substring(0, text.length - 1)
        }

        result.success(text);
    }

    private fun payRequest(call: MethodCall, result: Result) {
        val upiId = call.argument<String>("UpiId")
        val name = call.argument<String>("Name")
        val subject = call.argument<String>("Subject")
        val amount = call.argument<String>("Amount")
        val id = call.argument<String>("ID")
        val code = call.argument<String>("Code")
        val packageName = call.argument<String>("PackageName")
        val returnUrl = call.argument<String>("ReturnUrl")

        // Stored before the activity starts, because the answer comes later through
        // onActivityResult.
        mResult = result

        // create payment request; each value is URL-encoded, so spaces or "&" stay inside it
        val paymentReq = "upi://pay?pa=${Uri.encode(upiId)}&pn=${Uri.encode(name)}&mc=${Uri.encode(code)}&tr=${Uri.encode(id)}&mode=03&am=${Uri.encode(amount)}&cu=INR"

        Log.e("FLIP UPI", "paymentReq string: $paymentReq")

        //create intent
        val upiPayIntent = Intent(Intent.ACTION_VIEW)
        // Subject and ReturnUrl are read but not placed in the URI; mode and cu are fixed values.
        upiPayIntent.setData(Uri.parse(paymentReq))

        //set the package name
        upiPayIntent.setPackage(packageName)

        Log.e("FLIP UPI", "paymentReq url: " + upiPayIntent.dataString)

        // With no activity attached nothing can be started, so the call is answered with null.
        act?.startActivityForResult(upiPayIntent, UPI_REQUEST_CODE) ?: result.success(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // RESULT_OK with data completes the call, sending the "response" extra as is. A cancel, or
        // a reply with no data, completes it with null. Other request codes return false so other
        // listeners can handle them.
        if (requestCode == UPI_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val productInfo = data.getStringExtra("response")
                mResult.success(productInfo)
                return true
            }
        }
        if (requestCode == UPI_REQUEST_CODE) {
            mResult.success(null)
            return true
        }
        return false
    }

    private fun getBase64FromDrawable(d: Drawable): String {
        // The bitmap takes the drawable's intrinsic size, e.g. a 96x96 icon gives a 96x96
        // ARGB_8888 bitmap.
        val bitmap = Bitmap.createBitmap(d.intrinsicWidth, d.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Draw uses the drawable's bounds, so they are set to cover the whole bitmap first.
        d.setBounds(0, 0, canvas.width, canvas.height)
        d.draw(canvas)

        val bao = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao)

        val ba = bao.toByteArray()
        // Base64.DEFAULT wraps lines, so the icon text contains newline characters inside the
        // joined list string.
        val encodedImage = Base64.encodeToString(ba, Base64.DEFAULT)

        return encodedImage
    }

    override fun onDetachedFromActivity() {
        act = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        act = null
    }
}
