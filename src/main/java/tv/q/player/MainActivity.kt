/*
 * Hosts the app's single Compose screen and connects Android lifecycle callbacks to the shared
 * playback session. onResume calls onEnterApp, while onUserLeaveHint and onStop both call
 * onLeaveApp without PiP; the session is released on exit or on final destruction. Reminder
 * intents arrive through onCreate or onNewIntent and are resolved against the repository on the
 * lifecycle scope. Only channel data from the repository, not from the intent, is handed to
 * ReminderCue. PiP entry is gated by API level and device feature, and the result is exposed to
 * Compose as observable state.
 */
package tv.q.player

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.ProgrammeReminder
import tv.q.player.player.ReminderCue
import tv.q.player.player.ReminderEntry
import tv.q.player.ui.nav.QRoot
import tv.q.player.ui.theme.QTheme

/**
 * Single activity hosting the Compose UI. Also handles reminder intents and
 * Picture-in-Picture state.
 */
class MainActivity : ComponentActivity() {
    /**
     * Holds the latest reminder lookup so that a newer reminder intent cancels one still in
     * flight, and only the most recent request reaches ReminderCue.
     */
    private var reminderIntentJob: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake, even during long playback with no input, while this window is
        // showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        // Back that reaches the activity exits the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                exitQ()
            }
        })
        setContent { QTheme { QRoot(Modifier.fillMaxSize()) } }
        // A cold start launched from a reminder is handled here; a running activity receives later
        // reminders through onNewIntent.
        handleReminder(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this reminder rather than
        // the one that started the activity.
        setIntent(intent)
        handleReminder(intent)
    }

    private fun handleReminder(intent: Intent?) {
        // Anything other than a reminder-open action, or a reminder with no channel extra, is
        // ignored without cancelling an earlier lookup.
        if (intent?.action != "tv.q.player.REMINDER_OPEN") return
        val channelId = intent.getStringExtra("channel") ?: return
        reminderIntentJob?.cancel()
        reminderIntentJob = lifecycleScope.launch {
            try {
                val channel = repo.channelById(channelId)
                val current = channel?.let { repo.isChannelVisible(it) } ?: false
                // The channel's id, name and stream URL come from the repository result; if
                // trustedChannel returns null, for example for an unknown or hidden channel, the
                // reminder is dropped.
                val trusted = ReminderEntry.trustedChannel(channelId, channel, current) ?: return@launch
                // A missing id extra falls back to the channel id as the key, a missing title
                // becomes empty, and a missing start time becomes 0.
                ReminderCue.offer(
                    ProgrammeReminder(
                        id = intent.getStringExtra("id") ?: channelId,
                        channelId = trusted.id,
                        channelName = trusted.name,
                        title = intent.getStringExtra("title").orEmpty(),
                        startMs = intent.getLongExtra("start", 0L),
                        url = trusted.streamUrl,
                        record = intent.getBooleanExtra("record", false)
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer reminder or by lifecycle destruction
                // still stops the coroutine instead of being logged as a failure.
                throw e
            } catch (_: Exception) {
                Log.w("QReminder", "Reminder target unavailable; request ignored")
            }
        }
    }

    /** True while entering PiP is currently allowed (set by the player screens). */
    var allowPip: Boolean = false

    /** True only while actually in PiP mode. */
    var pipActive by mutableStateOf(false)
        private set

    /**
     * Exits Q: stops the playback session, moves the task back and removes it
     * from Recents. If removing the task fails, finishAffinity is used instead.
     */
    fun exitQ() {
        // Cleared first so that leaving the screen during exit does not trigger PiP.
        allowPip = false
        session.stopAndRelease()
        runCatching { moveTaskToBack(true) }
        val removed = runCatching { finishAndRemoveTask() }
        if (removed.exceptionOrNull() != null) finishAffinity()
    }

    /**
     * Enters PiP with a 16:9 aspect ratio when the device supports it.
     * Returns false if unsupported or entering fails.
     */
    fun tryEnterPip(): Boolean {
        // PictureInPictureParams only exists from API 26 on, so older devices report no PiP.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (!packageManager.hasSystemFeature("android.software.picture_in_picture")) return false
        return try {
            // Returns the platform's own success flag, so a refused request also yields false.
            enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
            )
        } catch (_: Exception) {
            false
        }
    }

    private fun inPip(): Boolean = isInPictureInPictureMode

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Pressing Home or switching apps is reported as leaving without PiP; onStop then reports
        // the same thing again.
        session.onLeaveApp(keepPlaying = false)
    }

    override fun onResume() {
        super.onResume()
        session.onEnterApp()
    }

    override fun onStop() {
        super.onStop()
        session.onLeaveApp(keepPlaying = false)
    }

    /**
     * A configuration change keeps the playback session alive; any other
     * destruction of the activity releases it.
     */
    override fun onDestroy() {
        if (!isChangingConfigurations) session.stopAndRelease()
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        // Updates Compose state so that screens can recompose for the small PiP window.
        pipActive = inPip
    }

    /**
     * Injected lazily, so the Koin graph started in QApp must already exist when these are first
     * used.
     */
    private val repo: QRepository by inject()
    private val session: PlaybackSession by inject()
}
