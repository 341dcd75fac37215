/*
 * Turns encoded logo bytes into a PNG whose longer side is at most EdgePx. It reads only the
 * bounds first to pick a power-of-two sample size, decodes at that reduced size, then scales
 * exactly to the limit. Both bitmaps are recycled before returning, and any check or decode
 * failure throws.
 */
package tv.q.player.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

object LogoThumbnail {
    const val EdgePx = 128

    fun bytes(input: ByteArray): ByteArray {
        check(LogoByteCache.validImage(input)) { "Invalid logo image" }
        val bounds = BitmapFactory
            .Options()
            .apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(input, 0, input.size, bounds)
        check(bounds.outWidth > 0 && bounds.outHeight > 0) { "Invalid logo dimensions" }

        var sampleSize = 1
        val largest = max(bounds.outWidth, bounds.outHeight)
        // Doubles while the sampled image would still keep its longer side at least EdgePx, so the
        // final step only shrinks. Example: 1000 px gives 500 and 250 but stops before 125, so
        // sampleSize is 4.
        while (largest / (sampleSize * 2) >= EdgePx && sampleSize < 16_384) {
            sampleSize *= 2
        }
        val sampled = BitmapFactory
            .Options()
            .apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }.let { options ->
                BitmapFactory.decodeByteArray(input, 0, input.size, options)
            } ?: error("Logo decode failed")
        // Only a separately created scaled bitmap is recycled in addition to the sampled one.
        var scaled: Bitmap? = null
        try {
            // Capped at 1 so images already under EdgePx are never enlarged. Example: 250×125
            // scales by 0.512 to 128×64.
            val scale = (EdgePx.toFloat() / max(sampled.width, sampled.height)).coerceAtMost(1f)
            val width = (sampled.width * scale).roundToInt().coerceAtLeast(1)
            val height = (sampled.height * scale).roundToInt().coerceAtLeast(1)
            // When no resize is needed, the sampled bitmap is encoded directly and no second
            // bitmap exists.
            val target = if (width == sampled.width && height == sampled.height) {
                sampled
            } else {
                Bitmap.createScaledBitmap(sampled, width, height, true).also { resized -> scaled = resized }
            }
            val output = ByteArrayOutputStream()
            check(target.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                "Logo encode failed"
            }
            return output.toByteArray()
        } finally {
            scaled?.takeIf { it !== sampled }?.recycle()
            sampled.recycle()
        }
    }
}
