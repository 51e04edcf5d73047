/*
 * Requests the CameraX provider on the first read of processCameraProvider and publishes it
 * through LiveData once the future completes.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.app.Application
import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ExecutionException

/**
 * Gives the CameraX provider once it is initialised. Nothing is posted if initialisation fails.
 */
class CameraXViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * by lazy means one request per ViewModel, made by the first reader.
     */
    val processCameraProvider: LiveData<ProcessCameraProvider> by lazy {
        val liveData = MutableLiveData<ProcessCameraProvider>()
        val future = ProcessCameraProvider.getInstance(application)
        // The listener runs on the main executor, which setValue requires, and only after
        // completion, so get() returns without blocking.
        future.addListener({
            try {
                liveData.value = future.get()
            } catch (e: ExecutionException) {
                Log.e("Torvenor", "Camera provider initialisation failed", e)
            } catch (e: InterruptedException) {
                Log.e("Torvenor", "Camera provider initialisation interrupted", e)
            }
        }, ContextCompat.getMainExecutor(application))
        liveData
    }
}
