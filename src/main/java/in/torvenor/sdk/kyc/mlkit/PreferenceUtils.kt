/*
 * Reads and writes camera and face-detector settings in the app's default shared preferences, with
 * keys taken from string resources.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Size
import com.google.mlkit.vision.face.FaceDetectorOptions
import `in`.torvenor.sdk.kyc.R

/**
 * Camera and detector settings kept in the default shared preferences.
 */
object PreferenceUtils {
    fun setCameraLiveportEnabled(context: Context, isEnabled: Boolean?, prefKeyId: Int) {
        // A null flag is stored as false; the key is the string behind prefKeyId.
        prefs(context).edit().putBoolean(context.getString(prefKeyId), isEnabled == true).apply()
    }

    /** Mode 2 (FaceDetectorOptions.CLASSIFICATION_MODE_ALL) classifies smiles and open eyes. */
    fun getFaceDetectorOptionsForLivePreview(context: Context, classificationMode: Int?): FaceDetectorOptions =
        FaceDetectorOptions.Builder()
            .setClassificationMode(
                if (classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) FaceDetectorOptions.CLASSIFICATION_MODE_ALL
                else FaceDetectorOptions.CLASSIFICATION_MODE_NONE
            )
            .build()

    /** The stored "WIDTHxHEIGHT" analysis size, or null when none or unreadable. */
    fun getCameraXTargetAnalysisSize(context: Context): Size? {
        // When no value is stored, the method returns null without parsing.
        val value = prefs(context).getString(context.getString(R.string.pref_key_camerax_target_analysis_size), null)
        // parseSize accepts forms like 640x480 and throws NumberFormatException otherwise, which
        // becomes null here.
        return try {
            value?.let { Size.parseSize(it) }
        } catch (e: NumberFormatException) {
            null
        }
    }

    /**
     * PreferenceManager from android.preference is deprecated; the suppression covers that call.
     */
    @Suppress("DEPRECATION")
    private fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
