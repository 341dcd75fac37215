/*
 * Produces a poster JPEG for a recording file, cached under the app's cache directory and named
 * from the id, file size and modification time, and returns its file URI or null. poster holds one
 * lock for the whole call, reuses a cached file when it is large enough, and otherwise asks frame
 * for a bitmap. frame tries MediaMetadataRetriever first and falls back to playing the file
 * through ExoPlayer into an ImageReader on its own thread. Both paths reject frames that samples
 * and RecordingStill.tooDark judge too dark, and copy, rgba, yuv and color turn a reader image
 * into a Bitmap.
 */
package tv.q.player.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Grabs a still frame from a recording and caches it as a JPEG poster.
 */
@OptIn(UnstableApi::class)
internal object RecordingStills {
    /**
     * Held for an entire poster call, so only one extraction runs at a time and two calls can't
     * write the same target at once.
     */
    private val gate = Any()

    fun poster(context: Context, id: String, path: String): String? = synchronized(gate) {
        val source = File(path)
        if (!source.isFile || source.length() < 1504L) return null
        val dir = File(context.cacheDir, "recording-stills").apply { mkdirs() }
        val target = File(dir, RecordingStill.cacheName(id, source.length(), source.lastModified()))
        // A cached file counts only if it is over 512 bytes, and smaller ones are regenerated.
        // Because the name includes size and lastModified, a changed recording gets a new name and
        // misses the cache.
        if (target.isFile && target.length() > 512L) return Uri.fromFile(target).toString()

        val bitmap = frame(context, source) ?: return null
        try {
            // The bitmap is recycled in the finally block even when writing throws, and the
            // exception then leaves poster.
            target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 82, it) }
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }

        // Drop older stills cached for the same recording id.
        val safe = id.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80).ifBlank { "recording" }
        // Deletes every other .jpg whose name starts with the sanitized id plus "-", so only the
        // fresh target stays. This finds older stills only if cacheName starts names with that
        // same prefix.
        dir.listFiles().orEmpty().forEach { if (it.name.startsWith("$safe-") && it.name.endsWith(".jpg") && it.name != target.name) it.delete() }
        // A JPEG of 512 bytes or less returns null and stays on disk for the next call to
        // overwrite.
        return target.takeIf { it.length() > 512L }?.let { Uri.fromFile(it).toString() }
    }

    private fun frame(context: Context, source: File): Bitmap? =
        retriever(source) ?: playerFrame(context.applicationContext, source)

    // Tries MediaMetadataRetriever at the picked time, then once more at a later time.
    private fun retriever(source: File): Bitmap? {
        val meta = MediaMetadataRetriever()
        return try {
            source.inputStream().use { stream ->
                meta.setDataSource(stream.fd)
                // A missing or unparsable duration becomes 0 before pickMs picks the time.
                val duration = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                var ms = RecordingStill.pickMs(duration)
                // Two attempts at most. If laterMs returns null, ms is unchanged and the second
                // try repeats the same time.
                repeat(2) {
                    val bitmap = if (Build.VERSION.SDK_INT >= 27) {
                        // Times go from milliseconds to microseconds. On API 27 and later the
                        // retriever scales the frame to fit 480x270.
                        meta.getScaledFrameAtTime(ms * 1_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 270)
                    } else {
                        meta.getFrameAtTime(ms * 1_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    }
                    // Returning here still closes the stream and runs the finally block that
                    // releases the retriever.
                    if (bitmap != null && !RecordingStill.tooDark(samples(bitmap))) return bitmap
                    bitmap?.recycle()
                    RecordingStill.laterMs(duration, ms)?.let { ms = it }
                }
                null
            }
        } catch (_: Exception) {
            // Any failure, including an unreadable source, gives null so frame falls back to the
            // player.
            null
        } finally {
            runCatching { meta.release() }
        }
    }

    // Fallback: plays the file into an ImageReader on its own thread and grabs the frame
    // reached at the picked time.
    @SuppressLint("UnsafeOptInUsageError")
    private fun playerFrame(context: Context, source: File): Bitmap? {
        // The player is built on this thread's looper, so the setup and release calls posted to
        // handler all run here.
        val thread = HandlerThread("q-still").apply { start() }
        val handler = Handler(thread.looper)

        // Counted down when a frame is taken or playback fails. Otherwise the wait below ends
        // after 12 seconds.
        val done = CountDownLatch(1)
        val readerRef = AtomicReference<ImageReader?>()
        val playerRef = AtomicReference<ExoPlayer?>()
        val bitmapRef = AtomicReference<Bitmap?>()
        handler.post {
            val reader = ImageReader.newInstance(
                480,
                270,
                PixelFormat.RGBA_8888,
                2
            )
            readerRef.set(reader)
            val player = ExoPlayer.Builder(context, DefaultRenderersFactory(context).setEnableDecoderFallback(true))
                .setLooper(thread.looper)
                .build()
            playerRef.set(player)
            player.volume = 0f
            player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
            player.setVideoSurface(reader.getSurface())
            // Steps through 0 waiting for the first READY, 1 seek issued, 2 playing, 3 frame
            // reached, 4 frame taken. Each step happens once.
            var phase = 0

            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // The phase check stops the READY that follows the seek from seeking again.
                    if (state == Player.STATE_READY && phase == 0) {
                        phase = 1
                        val ms = RecordingStill.pickMs(player.duration)
                        player.seekTo(ms)
                        // Start playback on a later turn of the player thread, after the seek was issued.
                        handler.post { if (phase == 1) { phase = 2; player.playWhenReady = true } }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    done.countDown()
                }
            })
            player.setVideoFrameMetadataListener { presentationUs, _, _, _ ->
                // Called on the playback thread before the frame is rendered, so the check runs
                // on the player's thread and the image is taken once it reaches the reader.
                handler.post {
                    val targetUs = RecordingStill.pickMs(player.duration) * 1_000L
                    val duration = player.duration
                    val atClipEnd = duration in 1..targetUs

                    // A frame qualifies once its presentation time is no more than 2 s before the
                    // target. For example, with a target of 30 000 000 µs, a frame at 28 000 000 µs is
                    // accepted.
                    if (phase == 2 &&
                        (presentationUs + 2_000_000L >= targetUs || atClipEnd) &&
                        phase < 3
                    ) {
                        phase = 3
                    }
                }
            }
            reader.setOnImageAvailableListener({ r ->
                val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                if (phase == 3) {
                    phase = 4
                    // If the image can't be converted, bitmapRef stays empty and the caller
                    // gets null.
                    bitmapRef.set(copy(image))
                    image.close()
                    player.playWhenReady = false
                    done.countDown()
                } else {
                    image.close()
                }
            }, handler)
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(source)))
            player.prepare()
        }
        // The await result is ignored. A timeout goes on to cleanup like a success.
        done.await(12L, TimeUnit.SECONDS)

        // Release player and reader on the player's own thread.
        val closed = CountDownLatch(1)
        // Release is posted to the same handler, so it runs after setup and any callbacks already
        // queued there.
        handler.post {
            playerRef.get()?.release()
            readerRef.get()?.close()
            closed.countDown()
        }
        closed.await(2L, TimeUnit.SECONDS)
        thread.quitSafely()

        // With no captured frame the result is null. A too-dark frame is recycled and also gives
        // null.
        val bitmap = bitmapRef.get() ?: return null
        return if (RecordingStill.tooDark(samples(bitmap))) {
            bitmap.recycle()
            null
        } else {
            bitmap
        }
    }

    private fun copy(image: Image): Bitmap? = runCatching {
        when {
            // Three or more planes are read as YUV, and one plane with a pixel stride of at least
            // 3 is read as packed RGBA. Any other layout, or any exception, gives null.
            image.planes.size >= 3 -> yuv(image)
            image.planes.size == 1 && image.planes[0].pixelStride >= 3 -> rgba(image)
            else -> null
        }
    }.getOrNull()

    // Row padding is copied as extra columns first, then cropped off.
    private fun rgba(image: Image): Bitmap {
        val plane = image.planes[0]
        val width = image.width
        val height = image.height
        // For example, width 480, pixelStride 4 and rowStride 1984 give 64 padding bytes, which is
        // 16 extra pixels, so stride is 496.
        val padding = plane.rowStride - plane.pixelStride * width
        val stride = width + if (plane.pixelStride == 0) 0 else padding / plane.pixelStride
        val wide = Bitmap.createBitmap(stride, height, Bitmap.Config.ARGB_8888)
        plane.buffer.rewind()
        wide.copyPixelsFromBuffer(plane.buffer)
        if (stride == width) return wide
        val view = Bitmap.createBitmap(wide, 0, 0, width, height)
        wide.recycle()
        return view
    }

    private fun yuv(image: Image): Bitmap {
        val y = image.planes[0]
        val u = image.planes[1]
        val v = image.planes[2]
        val yB = y.buffer
        val uB = u.buffer
        val vB = v.buffer
        val w = image.width
        val h = image.height
        val out = IntArray(w * h)
        // Chroma is read at half resolution in both directions (yy / 2, xx / 2). The absolute get
        // calls leave the buffer positions unchanged.
        for (yy in 0 until h) for (xx in 0 until w) {
            val luma = yB.get(y.rowStride * yy + y.pixelStride * xx).toInt() and 255
            out[yy * w + xx] = color(
                luma,
                uB.get(u.rowStride * (yy / 2) + u.pixelStride * (xx / 2)).toInt() and 255,
                vB.get(v.rowStride * (yy / 2) + v.pixelStride * (xx / 2)).toInt() and 255
            )
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun color(y: Int, u: Int, v: Int): Int {
        val d = u - 128
        val e = v - 128
        // Fixed-point YUV-to-RGB. The coefficients are scaled by 256, +128 rounds and shr 8
        // divides. For example, y=235 with u=v=128 gives (219*298+128) shr 8 = 255 for each
        // channel, which is white. y=16 gives 0.
        val yy = (y - 16) * 298
        val red = ((yy + 409 * e + 128) shr 8).coerceIn(0, 255)
        val green = ((yy - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
        val blue = ((yy + 516 * d + 128) shr 8).coerceIn(0, 255)

        return (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
    }

    private fun samples(bitmap: Bitmap): IntArray {
        val values = ArrayList<Int>(24)
        // The grid starts half a step in. A 480x270 bitmap uses steps of 120 and 67, giving x at
        // 60, 180, 300 and 420 and y at 33, 100, 167 and 234, for 16 samples.
        val stepX = (bitmap.width / 4).coerceAtLeast(1)
        val stepY = (bitmap.height / 4).coerceAtLeast(1)
        var y = stepY / 2
        while (y < bitmap.height) {
            var x = stepX / 2
            while (x < bitmap.width) {
                values += RecordingStill.luminance(bitmap.getPixel(x, y))
                x += stepX
            }
            y += stepY
        }
        return values.toIntArray()
    }
}
