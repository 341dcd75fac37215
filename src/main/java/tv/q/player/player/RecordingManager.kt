/*
 * Keeps three observable states for the UI: the list of saved recordings read from index.json, the
 * recording currently shown as running, and a one-line status message. Index changes are
 * serialized with @Synchronized and always rewrite the whole JSON list. A start request passes
 * through a single admission queue, which re-checks the target, idleness, source identity,
 * storage, permission and connection lines after each suspension. Only then does it set
 * pendingRequest and the active status and send a start intent to RecordService. setActive(null)
 * and stop invalidate that queue, and pendingRequest must still match before
 * recordingBlockedReason allows a start.
 */
package tv.q.player.player

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.system.Os
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tv.q.player.data.model.LineBudget
import tv.q.player.data.model.Playlist
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

/**
 * Tracks in-flight recording state for the UI and owns the on-disk recordings index. The
 * actual capture runs in [RecordService].
 */
class RecordingManager(
    private val app: Application,
    private val json: Json,
    private val settings: SettingsStore,
    private val repo: QRepository,
    private val session: PlaybackSession,
) {
    /**
     * Always held newest first by startedAt, whichever of scan, persist or add wrote it last.
     */
    private val _recordings = MutableStateFlow<List<RecordingFile>>(emptyList())
    val recordings: StateFlow<List<RecordingFile>> = _recordings.asStateFlow()

    /**
     * Non-null from the moment an admitted start sends its intent until setActive(null); stop only
     * changes its phase.
     */
    private val _active = MutableStateFlow<RecordingStatus?>(null)
    val active: StateFlow<RecordingStatus?> = _active.asStateFlow()

    // User-facing status message (null = nothing to show).
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Wraps scan() so callers can ask for a rescan and receive the Job that runs it.
     */
    private val scanWork = RecordingScanWork { scan() }
    /**
     * Admission blocks run on the main dispatcher without redispatch when already there; the
     * callback only posts the retry message shown here.
     */
    private val admissionWork = RecordingAdmissionWork(Dispatchers.Main.immediate) {
        _message.value = "Could not prepare recording — start recording again"
    }

    /**
     * Loads the saved list from disk as soon as the manager is built.
     */
    init { requestScan() }
    fun requestScan(): Job = scanWork.request()

    /**
     * runBlocking suspends nothing here; it blocks the calling thread until the directory setting
     * has been read.
     */
    fun dir(): File = RecordPath.resolve(app, runBlocking { settings.recordDir() })
    /**
     * Always the index of the currently configured folder, whereas add and delete use the folder
     * that holds the recording itself.
     */
    fun indexFile(): File = File(dir(), "index.json")

    /**
     * Rebuilds the list from the index, drops entries whose file no longer exists and refreshes
     * each size from disk. For example, an index with A (present) and B (file gone) yields only A.
     */
    @Synchronized
    fun scan() {
        try {
            // A missing index yields an empty list, but a decode failure goes to the catch and
            // leaves the current list in place.
            _recordings.value = readIndex(indexFile())
                .filter { File(it.path).exists() }
                .map { it.copy(sizeBytes = File(it.path).length()) }
                .sortedByDescending { it.startedAt }
        } catch (_: Exception) {
            // Keep the prior state when the index can't be read.
            _message.value = "Could not read recordings index — existing entries kept"
        }
    }

    /**
     * A missing file counts as an empty index; malformed JSON throws, and each caller turns that
     * into a message.
     */
    private fun readIndex(index: File): List<RecordingFile> =
        if (!index.exists()) emptyList()
        else json.decodeFromString(
            ListSerializer(RecordingFile.serializer()),
            index.readText(),
        )

    /**
     * The serialized list goes to RecordingIndex.replace, whose rename callback uses Os.rename,
     * which replaces an existing target in one step within the same filesystem.
     */
    @Throws(IOException::class)
    private fun writeIndex(index: File, items: List<RecordingFile>) {
        RecordingIndex.replace(
            index,
            json.encodeToString(ListSerializer(RecordingFile.serializer()), items),
        ) { from, to -> Os.rename(from.absolutePath, to.absolutePath) }
    }

    /**
     * Writes the given list as the whole index. A failure sets a message and rethrows as
     * IOException without touching the in-memory list.
     */
    @Synchronized
    @Throws(IOException::class)
    fun persist(items: List<RecordingFile>) {
        try {
            writeIndex(indexFile(), items)
            _recordings.value = items.sortedByDescending { it.startedAt }
        } catch (_: Exception) {
            _message.value = "Could not save recordings index — existing entries kept"
            throw IOException("Recording index could not be saved")
        }
    }

    /**
     * Inserts the entry at the front of its folder's index and drops any older entry with the same
     * id. It re-reads the file to confirm the write, then merges the result into memory. Example:
     * memory [X, Y] and saved [F, Y] give F, Y and X, sorted by start time.
     */
    @Synchronized
    @Throws(IOException::class)
    fun add(file: RecordingFile) {
        val index = File(File(file.path).parentFile, "index.json")
        try {
            val preserved = readIndex(index).filter { it.id != file.id }
            writeIndex(index, listOf(file) + preserved)
            val saved = readIndex(index)
            // Throws IllegalStateException when the entry did not read back, which the catch
            // reports as an IOException.
            check(saved.any { it.id == file.id })
            _recordings.value = (saved + _recordings.value.filterNot { saved.any { old -> old.id == it.id } })
                .sortedByDescending { it.startedAt }
        } catch (_: Exception) {
            _message.value = "Could not save recordings index — captured file kept"
            throw IOException("Recording index could not be saved")
        }
    }

    /**
     * Unknown ids return without a message. The index is rewritten before the file is removed, so
     * a failed file delete never leaves an entry pointing at nothing.
     */
    @Synchronized
    fun delete(id: String) {
        val file = _recordings.value.firstOrNull { it.id == id } ?: return
        try {
            val index = File(File(file.path).parentFile, "index.json")
            writeIndex(index, readIndex(index).filterNot { it.id == id })
            _recordings.value = _recordings.value.filterNot { it.id == id }
            // A false result only counts as a failure when the file still exists afterwards.
            if (!File(file.path).delete() && File(file.path).exists()) {
                _message.value = "Entry removed, but recording file could not be deleted"
            }
        } catch (_: Exception) {
            _message.value = "Could not delete recording — existing entries kept"
        }
    }

    /**
     * Clearing invalidates any admission still in flight and forgets pendingRequest, so requestFor
     * and recordingBlockedReason reject the old request.
     */
    fun setActive(status: RecordingStatus?) {
        if (status == null) {
            admissionWork.invalidate()
            pendingRequest = null
            // Clear transient "Recording …" messages, but keep saved/stopped results.
            val current = _message.value ?: ""
            // Example: "Recording in progress" is cleared, while "Recording saved …", "Recording
            // stopped …", other text and null are kept.
            if (current.startsWith("Recording ") &&
                !current.startsWith("Recording saved") &&
                !current.startsWith("Recording stopped")
            ) {
                _message.value = null
            }
        }
        _active.value = status
    }

    fun setMessage(msg: String?) {
        _message.value = msg
    }

    /**
     * Last clamped multi-view screen count, read from admission and main-thread blocks alike.
     */
    @Volatile private var multiViewScreens: Int = 0

    /**
     * Set only after every admission check has passed, just before the service intent is sent;
     * recordingBlockedReason compares it with equals to detect a newer or cleared request.
     */
    @Volatile private var pendingRequest: RecordingRequest? = null

    /**
     * Returns the pending request only when both the id and the channel match it, otherwise null.
     */
    fun requestFor(requestId: String, channelId: String): RecordingRequest? =
        pendingRequest?.takeIf { it.id == requestId && it.channelId == channelId }

    /**
     * A stale admission generation is dropped silently; only a caller-side target change posts a
     * message.
     */
    private fun validTarget(
        current: () -> Boolean,
        stillCurrent: () -> Boolean,
    ): Boolean {
        if (!current()) return false
        if (stillCurrent()) return true
        _message.value = "Recording target changed — start recording again"
        return false
    }

    /**
     * Any non-null active status blocks a new start and says why.
     */
    private fun isIdle(): Boolean {
        if (_active.value == null) return true
        _message.value = "Already recording — stop that one before starting another"
        return false
    }

    /**
     * Returns the active playlist only when it owns the channel; an unknown channel or another
     * playlist yields null.
     */
    private suspend fun admissionSource(channelId: String): Playlist? = withContext(Dispatchers.IO) {
        val sourceId = repo.channelById(channelId)?.playlistId
        repo.activePlaylist.first()?.takeIf { it.id == sourceId }
    }

    /**
     * Reads the setting, creates a missing folder and checks it is writable. Cancellation is
     * rethrown so a cancelled admission is not reported as a settings error.
     */
    private suspend fun storageBlockedReason(): String? = withContext(Dispatchers.IO) {
        val target = try {
            RecordPath.resolve(app, settings.recordDir())
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return@withContext "Could not read recording storage setting — cannot record"
        }
        when {
            !target.exists() && !target.mkdirs() -> "Storage unavailable — cannot record"
            !target.canWrite() -> "No write permission for recordings"
            else -> null
        }
    }

    // Compares the full source identity, not just the playlist id.
    private fun sameRecordingSource(current: Playlist, captured: Playlist): Boolean =
        current.id == captured.id &&
            current.type == captured.type &&
            current.server == captured.server &&
            current.username == captured.username &&
            current.password == captured.password &&
            current.m3uUrl == captured.m3uUrl &&
            current.epgUrl == captured.epgUrl &&
            current.userAgent == captured.userAgent

    /**
     * Negative counts become 0. The message is computed from the old and new counts before the new
     * count is stored, so that order must stay.
     */
    fun setMultiViewScreens(screens: Int) {
        val audible = screens.coerceAtLeast(0)
        _message.value = RecordingCapacityMessage.afterScreenChange(
            _message.value,
            multiViewScreens,
            audible,
        )
        multiViewScreens = audible
    }

    /**
     * Returns null when a start may go ahead, else a reason. It checks the full source identity
     * and that the channel still belongs to that source. The screen count comes from the main
     * thread, and the player's own line is discounted when the recording can tap it. After those
     * suspensions it re-reads channel and playlist as a fence before applying the line budget.
     */
    suspend fun recordingBlockedReason(
        request: RecordingRequest? = pendingRequest,
        allowTap: Boolean = true,
    ): String? {
        // The default argument reads pendingRequest at the time of the call, so a cleared request
        // always refuses.
        if (request == null) return "Recording request changed — cannot start recording"
        val current = try {
            repo.activePlaylist.first()
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (_: Exception) {
            return "Could not check connection limit — cannot start recording"
        } ?: return "No active playlist — cannot record"
        if (!sameRecordingSource(current, request.source)) {
            return "Recording source changed — start recording again"
        }
        if (repo.channelById(request.channelId)?.playlistId != request.source.id) {
            return "Recording source changed — start recording again"
        }
        // Read the screen count and tap eligibility together on the main thread.
        val (screensNow, sameAsActive) = withContext(Dispatchers.Main.immediate) {
            // An active player counts as one screen even when no multi-view count has been set.
            val screens = maxOf(
                multiViewScreens,
                if (session.isActive) 1 else 0,
            )
            // A tap is only considered when exactly one screen is open.
            screens to (allowTap &&
                screens == 1 &&
                RecordingTap.canAttach(request.url, session.currentUrl))
        }
        val playerSlot = if (sameAsActive) 1 else 0
        val fenceChannel = repo.channelById(request.channelId)
        val fenceId = fenceChannel?.playlistId
        val fenceCurrent = repo.activePlaylist.first()
        // The request, channel or playlist may have changed during the thread switch, so
        // everything is compared again here.
        if (pendingRequest != request || fenceId != request.source.id ||
            fenceCurrent == null || !sameRecordingSource(fenceCurrent, request.source)
        ) return "Recording source changed — start recording again"
        // Example: one open screen playing the same stream gives 1 − 1 = 0 lines counted against
        // maxConnections.
        return if (!LineBudget.canStartRecording(fenceCurrent.maxConnections, screensNow - playerSlot)) {
            "All ${LineBudget.effectiveLines(fenceCurrent.maxConnections)} connection lines are in use — close a screen before recording"
        } else null
    }

    /**
     * The source id of the pending request, or an empty string when none is pending.
     */
    suspend fun recordingSourceId(): String = pendingRequest?.source?.id ?: ""

    // True while a recording status is set.
    val isRecording: Boolean get() = _active.value != null

    /** Start a recording when idle, or stop the running one when asked to. */
    fun toggle(
        context: Context, url: String, title: String, channelId: String,
        channelName: String = "", programmeTitle: String = "",
    ) {
        // Any non-null active status makes this a stop.
        if (isRecording) stop(context) else start(context, url, title, channelId, channelName, programmeTitle)
    }

    /**
     * Start recording until the end of the programme airing now, falling back to the
     * duration picker when the guide has no end for this stream.
     */
    fun requestStart(
        context: Context, url: String, title: String, channelId: String,
        channelName: String = "", programmeTitle: String = "",
        endsAt: Long = 0L,
        expectedSource: Playlist? = null,
        stillCurrent: () -> Boolean = { true },
    ) {
        // chooseDuration true lets a stream without a guide end fall through to the duration
        // picker.
        enqueueStart(context, url, title, channelId, channelName, programmeTitle, endsAt,
            "", expectedSource, stillCurrent, chooseDuration = true,
        )
    }

    fun start(
        context: Context, url: String, title: String, channelId: String,
        channelName: String = "", programmeTitle: String = "", endsAt: Long = 0L,
        reminderId: String = "",
        expectedSource: Playlist? = null,
        stillCurrent: () -> Boolean = { true },
    ) {
        // chooseDuration false refuses to record when no future end can be found.
        enqueueStart(context, url, title, channelId, channelName, programmeTitle, endsAt,
            reminderId, expectedSource, stillCurrent, chooseDuration = false,
        )
    }

    /**
     * Queues one admission attempt; each suspension is followed by a fresh validTarget check
     * before continuing.
     */
    private fun enqueueStart(
        context: Context, url: String, title: String, channelId: String,
        channelName: String, programmeTitle: String, endsAt: Long, reminderId: String,
        expectedSource: Playlist?, stillCurrent: () -> Boolean, chooseDuration: Boolean,
    ) {
        // admissionGeneration reports whether this submission is still current; it turns false
        // once the queue is invalidated.
        admissionWork.submit { admissionGeneration ->
            if (!validTarget(admissionGeneration, stillCurrent) || !isIdle()) return@submit
            if (url.isBlank()) {
                _message.value = "Can't record this stream — no URL"
                return@submit
            }
            // The source captured here is the reference that every later lookup must still equal.
            val preDialogSource = admissionSource(channelId)
            if (!validTarget(admissionGeneration, stillCurrent)) return@submit
            if (preDialogSource == null) {
                _message.value = "Recording source changed or unavailable — start recording again"
                return@submit
            }
            // A source captured by the caller must match the current one in every identity field.
            expectedSource?.let { captured ->
                if (!sameRecordingSource(preDialogSource, captured)) {
                    _message.value = "Recording source changed or unavailable — start recording again"
                    return@submit
                }
            }
            // Without a future end, use the end of the programme airing now (0 when unknown).
            var effectiveEnd = endsAt
            val pressedAt = System.currentTimeMillis()
            // Example: endsAt 0 or a past time looks up the programme airing at pressedAt; an
            // unknown channel, no current programme or a lookup error leaves 0.
            if (effectiveEnd <= pressedAt) {
                effectiveEnd = try {
                    withContext(Dispatchers.IO) {
                        val channel = repo.channelById(channelId)
                        if (channel == null) {
                            0L
                        } else {
                            repo.nowNext(channel, pressedAt).now?.endMs ?: 0L
                        }
                    }
                } catch (error: kotlinx.coroutines.CancellationException) {
                    // Rethrown so cancelling the admission is not treated as a missing guide end.
                    throw error
                } catch (_: Exception) {
                    0L
                }
            }
            if (!validTarget(admissionGeneration, stillCurrent)) return@submit
            // A known future end takes the timed path; anything else goes to the picker or is
            // refused.
            if (effectiveEnd > System.currentTimeMillis()) {
                val blocked = storageBlockedReason()
                if (!validTarget(admissionGeneration, stillCurrent)) return@submit
                if (blocked != null) {
                    _message.value = blocked
                    return@submit
                }
                // Looked up again because the storage check suspended, and the source may have
                // switched meanwhile.
                val postIoSource = admissionSource(channelId)
                if (!validTarget(admissionGeneration, stillCurrent)) return@submit
                if (postIoSource == null || !sameRecordingSource(postIoSource, preDialogSource)) {
                    _message.value = "Recording source changed — start recording again"
                    return@submit
                }
                // Rechecked because another recording may have become active during the
                // suspensions above.
                if (!isIdle()) return@submit
                // The end may have passed while storage and source were being checked.
                if (effectiveEnd <= System.currentTimeMillis()) {
                    _message.value = "Programme has ended — start recording again"
                    return@submit
                }
                // From Android 13 the notification permission must be granted before a start is
                // attempted.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                ) {
                    _message.value = "Notification permission needed to record"
                    return@submit
                }
                // Recording needs a slot; don't open if the line is maxed.
                val screensNow = maxOf(multiViewScreens, if (session.isActive) 1 else 0)
                // When the single open screen plays the same stream, its line is not counted
                // against the budget.
                val playerSlot = if (screensNow == 1 && RecordingTap.sameStream(url, session.currentUrl)) 1 else 0
                if (!LineBudget.canStartRecording(postIoSource.maxConnections, screensNow - playerSlot)) {
                    _message.value = "All ${LineBudget.effectiveLines(postIoSource.maxConnections)} connection lines are in use — close a screen before recording"
                    return@submit
                }
                if (!validTarget(admissionGeneration, stillCurrent)) return@submit
                // The last argument is true only while the player is active with at most one
                // multi-view screen.
                RecordingTap.prepare(
                    url,
                    session.currentUrl,
                    session.isActive && multiViewScreens <= 1,
                )
                // The random id travels in the intent's "request" extra, and requestFor matches it
                // together with the channel.
                val request = RecordingRequest(UUID.randomUUID().toString(), channelId, preDialogSource, url)
                val intent = Intent(context, RecordService::class.java).apply {
                    action = "tv.q.player.RECORD_START"
                    putExtra("url", url)
                    putExtra("title", title)
                    putExtra("channel", channelId)
                    putExtra("request", request.id)
                    putExtra("end", effectiveEnd)
                    putExtra("reminder", reminderId)
                }
                // Set before the intent is sent, so a lookup of the id in the intent can find it.
                pendingRequest = request
                // Show the indicator immediately; it is cleared again if the service can't start.
                _active.value = RecordingStatus(
                    title, channelId, System.currentTimeMillis(),
                    sourceId = preDialogSource.id,
                    channelName = channelName,
                    programmeTitle = programmeTitle,
                    endsAt = effectiveEnd,
                    reminderId = reminderId,
                )
                _message.value = "Starting recording · $title"
                // On failure, setActive(null) clears the request and status first, then the
                // failure message is written so it is not cleared.
                runCatching { ContextCompat.startForegroundService(context, intent) }
                    .onFailure { setActive(null); _message.value = "Can't start recording service" }
                return@submit
            }
            // Without the picker there is no safe end, so nothing is recorded.
            if (!chooseDuration) {
                _message.value = "No programme end in the guide — not recording it open-ended"
                return@submit
            }
            // Rechecked right before the dialog opens so it is never shown for a source that has
            // already changed.
            val dialogSource = admissionSource(channelId)
            if (!validTarget(admissionGeneration, stillCurrent)) return@submit
            if (dialogSource == null || !sameRecordingSource(dialogSource, preDialogSource)) {
                _message.value = "Recording source changed — start recording again"
                return@submit
            }
            // Titled with the channel name, or the stream title when the name is blank.
            RecordingDurationPicker.show(context, channelName.ifBlank { title }) { choice ->
                if (!validTarget(admissionGeneration, stillCurrent)) return@show
                // The chosen length counts from the moment it is picked.
                val endAt = RecordingDuration.endAt(System.currentTimeMillis(), choice.toInt())
                // Goes through a new admission with the captured source. Its stillCurrent also
                // requires this admission to be current, so a stop or clear drops a late pick.
                if (endAt != null) start(context, url, title, channelId,
                    channelName, programmeTitle, endAt, reminderId, expectedSource = preDialogSource,
                    stillCurrent = {
                        admissionGeneration() && stillCurrent()
                    },
                )
            }
        }
    }

    /**
     * Invalidates queued admissions first so a pending start cannot launch after the stop. The
     * status only moves to Stopping when the intent was sent and a status exists, and it is not
     * cleared here.
     */
    fun stop(context: Context) {
        admissionWork.invalidate()
        val intent = Intent(context, RecordService::class.java).apply { action = "tv.q.player.RECORD_STOP" }
        runCatching { context.startService(intent) }.onSuccess {
            _active.value = _active.value?.copy(phase = RecordingPhase.Stopping)
        }.onFailure { _message.value = "Could not send recording stop — try again" }
    }

}
