package `in`.torvenor.sdk.kyc.compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Makes a smaller JPEG of an image: scaled down to at most MAX_SIDE px on its longer side and
 * re-encoded at a lower quality, written to the cache.
 */
class TorvenorCompressor(private val context: Context) {
    fun compressToFile(imageFile: File?): File {
        val source = requireNotNull(imageFile) { "No image to compress" }
        val bitmap = source.inputStream().use { BitmapFactory.decodeStream(it) } ?: throw IOException("Cannot decode $source")
        val scale = minOf(1f, MAX_SIDE.toFloat() / max(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(
            bitmap, max(1, (bitmap.width * scale).roundToInt()), max(1, (bitmap.height * scale).roundToInt()), true
        )
        val compressed = File(context.cacheDir, "torvenor/compressed_${source.name}")
        compressed.parentFile?.mkdirs()
        FileOutputStream(compressed).use { scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return compressed
    }

    private companion object {
        const val MAX_SIDE = 1024
        const val QUALITY = 80
    }
}
