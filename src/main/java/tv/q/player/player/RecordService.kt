/*
 * Foreground service that RecordingManager starts with RECORD_START and stops with RECORD_STOP.
 * A start looks up the admitted request by its id, then copies the stream into a file in the
 * recordings folder: through RecordingTap when the player already reads that stream, otherwise
 * through its own RecordingCapture. The capture ends at the programme end or on RECORD_STOP, and
 * the file is kept in the index when any byte was written.
 */
package tv.q.player.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import tv.q.player.R

class RecordService : Service() {
    internal val manager: RecordingManager by lazy(RecordServiceRecordingManagerInject(this, null, null))
    private val http: OkHttpClient by lazy(RecordServiceOkHttpClientInject(this, null, null))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Set by RECORD_STOP or the programme end; the running capture then winds down. */
    @Volatile internal var stopRequested = false
        private set

    /** The running recording, null while idle. */
    internal var work: Job? = null
    private var capture: RecordingCapture? = null
    private var tapped = false

    // Identity of the file being written, shared by publish and keepCaptured so both write the
    // same index entry.
    private var recordingId = ""
    private var fileStarted = 0L
    private var status: RecordingStatus? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "tv.q.player.RECORD_START" -> start(intent)
            "tv.q.player.RECORD_STOP" -> if (work == null) finishCapture(this) else stopCapture()
        }
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        val url = intent.getStringExtra("url").orEmpty()
        val title = intent.getStringExtra("title").orEmpty()
        val channelId = intent.getStringExtra("channel").orEmpty()
        val stopAt = intent.getLongExtra("end", 0L)
        // startForegroundService must be answered by startForeground, even for a refused start.
        startForeground(NOTIFICATION_ID, notification(title))
        if (work != null) return
        val request = manager.requestFor(intent.getStringExtra("request").orEmpty(), channelId)
        if (request == null) {
            finishCapture(this)
            return
        }
        stopRequested = false
        work = scope.launch(RecordServiceExceptionHandler(this)) {
            fileStarted = System.currentTimeMillis()
            recordingId = UUID.randomUUID().toString()
            val target = File(manager.dir().apply { mkdirs() }, fileName(title, fileStarted))
            val current = Ref.ObjectRef<RecordingStatus>().apply {
                element = manager.active.value ?: RecordingStatus(title, channelId, fileStarted, sourceId = request.source.id)
            }
            status = current.element
            val denied = Ref.ObjectRef<String?>()
            val lastIndexed = Ref.LongRef()
            val stopper = launch { awaitCaptureStop(stopAt, this@RecordService) }
            try {
                // coroutineScope waits for the index writes publish launched before the file is kept.
                coroutineScope {
                    if (RecordingTap.claim(url, target)) {
                        tapped = true
                        while (!stopRequested) {
                            manager.setActive(current.element.copy(bytesWritten = RecordingTap.bytes, phase = RecordingPhase.Writing))
                            publish(lastIndexed, this, this@RecordService, recordingId, current, channelId, target, fileStarted, title, RecordingTap.bytes, false)
                            delay(1_000)
                        }
                    } else {
                        val own = RecordingCapture(http) { blockedReason(this@RecordService, request) }
                        capture = own
                        if (stopRequested) own.stop()
                        captureRecording(
                            own, url, target, denied, this@RecordService, Ref.LongRef(), current, title, stopAt,
                            lastIndexed, this, recordingId, channelId, fileStarted,
                        )
                    }
                }
            } finally {
                stopper.cancel()
                if (tapped) RecordingTap.finish()
                tapped = false
                capture = null
            }
            if (target.length() > 0L) {
                keepCapturedRecording(this@RecordService, target, title, channelId, denied.element)
            } else {
                target.delete()
                manager.setMessage(denied.element?.let { "Recording stopped — $it" } ?: "Recording failed — nothing was captured")
            }
            finishCapture(this@RecordService)
        }
    }

    /** Ends the running capture; the work coroutine then keeps the file and stops the service. */
    internal fun stopCapture() {
        stopRequested = true
        capture?.stop()
    }

    /** Adds the finished file to its folder's index, with [note] as the message when given. */
    internal fun keepCaptured(kept: File, title: String, channelId: String, note: String?) {
        val s = status ?: RecordingStatus(title, channelId, fileStarted)
        try {
            manager.add(
                RecordingFile(
                    recordingId, title, channelId, kept.absolutePath, fileStarted, kept.length(),
                    System.currentTimeMillis(), s.sourceId, s.channelName, s.programmeTitle,
                ),
            )
            manager.setMessage(note ?: "Recording saved · $title")
        } catch (_: IOException) {
            // add has already set its message and the file stays on disk.
        }
    }

    override fun onDestroy() {
        stopCapture()
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(title: String) = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Recordings", NotificationManager.IMPORTANCE_LOW),
            )
        }
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.q_logo)
            .setContentTitle("Recording")
            .setContentText(title)
            .setOngoing(true)
            .build()
    }

    private fun fileName(title: String, started: Long): String =
        title.replace(Regex("[^A-Za-z0-9 ._-]"), "_").trim().ifBlank { "recording" }.take(60) + "-$started.ts"

    private companion object {
        const val CHANNEL_ID = "recordings"
        const val NOTIFICATION_ID = 4107
    }
}
