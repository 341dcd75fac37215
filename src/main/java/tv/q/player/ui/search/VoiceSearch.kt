/*
 * Turns spoken input into search text using the platform's in-app speech recognizer. Small helpers
 * check whether recognition is available and whether the mic permission is granted, pull the first
 * hypothesis from a result list, and map recognizer error codes to status lines.
 * rememberVoiceSearch ties these together. Its toggle either starts capture at once or first asks
 * for the permission, and the launcher callback then starts capture. The recognizer listener posts
 * every state change through a main-thread handler. The listening flag, the status text and the
 * single-slot recognizer reference are shared by the start path, the listener, the stop action and
 * disposal, and every one of those ends in destroyRecognizer.
 */
package tv.q.player.ui.search

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Voice input for the search fields, built on the platform speech recognizer.
 *
 * Fail-safe by design:
 *  - voice availability is checked at runtime via `isRecognitionAvailable`; with no
 *    matching recognizer it degrades to "unavailable" instead of crashing;
 *  - the RECORD_AUDIO permission is requested only when the user taps the mic;
 *  - result extras are read defensively.
 */

/** Can this device transcribe speech at all? Never throws. */
fun voiceSearchAvailable(context: Context): Boolean = runCatching {
    SpeechRecognizer.isRecognitionAvailable(context)
}.getOrDefault(false)

/** Whether voice search runs on the in-app [SpeechRecognizer] route. Always true. */
fun voiceUsesInAppRecognizer(): Boolean = true

/**
 * The transcript to commit, given the recognizer's best-first result list: the
 * first hypothesis, trimmed, or null if it is missing or empty.
 */
fun voiceResultFromList(results: List<String>?): String? =
    results?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

/** Defensive extraction of the recognizer's result payload → non-blank transcript
 *  (or null). Never throws. */
internal fun voiceResultOf(data: Intent?): String? = voiceResultFromList(
    runCatching { data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) }.getOrNull(),
)

/**
 * Any result other than PERMISSION_GRANTED counts as missing. The toggle uses this to decide
 * between starting capture now and launching the permission request.
 */
fun hasMicPermission(context: Context): Boolean = ContextCompat.checkSelfPermission(
    context,
    Manifest.permission.RECORD_AUDIO,
) == PackageManager.PERMISSION_GRANTED

/** Map a recognizer error code to a short on-screen status line; unknown codes
 *  collapse to a generic "use the keyboard" line. */
internal fun voiceErrorMessage(error: Int): String = when (error) {
    // Both network codes share one line. For example, ERROR_NETWORK_TIMEOUT shows "Voice needs a
    // network".
    SpeechRecognizer.ERROR_NETWORK,
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    -> "Voice needs a network"
    SpeechRecognizer.ERROR_NO_MATCH,
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
    -> "Didn't catch that"
    // This is the same text the permission launcher shows when the user denies the request, so
    // both paths look identical on screen.
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission needed"
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Mic busy — try again"
    else -> "Voice unavailable — use the keyboard"
}

/**
 * A remembered voice-search trigger for a search field. The returned handle holds:
 *  - whether voice recognition is available on this device;
 *  - whether the mic is currently capturing;
 *  - the status line ("Listening…", an error, or "" when idle);
 *  - a start action (requests the permission when it is missing);
 *  - a stop action that releases the recognizer and clears the status.
 * The recognized transcript is delivered to [onResult]. [onFinished] fires after
 * every result or error callback; [onUnavailable] fires when voice cannot be used.
 */
@Composable
fun rememberVoiceSearch(
    onResult: (String) -> Unit,
    onUnavailable: () -> Unit = {},
    onFinished: () -> Unit = {},
): VoiceSearchHandle {
    val context = LocalContext.current
    // Recomputed if the context identity changes — not per recomposition.
    val available = remember(context) { voiceSearchAvailable(context) }
    // Set to true optimistically in startListening and again in onReadyForSpeech. Only
    // destroyRecognizer sets it back to false.
    var listening by remember { mutableStateOf(false) }
    // The live status line the search screens render under the field.
    var status by remember { mutableStateOf("") }
    // Held in a 1-array so the RecognitionListener can release it on completion.
    val recognizerRef = remember { arrayOfNulls<SpeechRecognizer>(1) }
    // Listener writes to Compose state and to recognizerRef go through this handler, so they run
    // on the main thread with the composable's own writes.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // Each platform call is wrapped on its own, so a throwing cancel still lets destroy run. With
    // an empty slot, only the slot reset and listening = false have any effect. This is called on
    // every error, result, stop, disposal and fresh start.
    fun destroyRecognizer() {
        runCatching { recognizerRef[0]?.cancel() }
        runCatching { recognizerRef[0]?.destroy() }
        recognizerRef[0] = null
        listening = false
    }

    // Availability is checked again on every start instead of reusing the remembered value, so a
    // recognizer that disappears after composition is still caught here.
    fun startListening() {
        if (!voiceSearchAvailable(context)) {
            status = "Voice not on this box"
            onUnavailable()
            return
        }
        destroyRecognizer() // tear down any prior run before starting fresh
        // If creation throws or returns nothing, this takes the same "unavailable" path as a
        // device with no recognizer.
        val recognizer = runCatching { SpeechRecognizer.createSpeechRecognizer(context) }.getOrNull()
        if (recognizer == null) {
            status = "Voice not on this box"
            onUnavailable()
            return
        }
        // The recognizer is stored before the listener is attached, so a callback's
        // destroyRecognizer always finds this instance.
        recognizerRef[0] = recognizer
        // Recognizer callbacks are marshalled onto the main thread via [mainHandler].
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                mainHandler.post {
                    listening = true
                    status = "Listening…"
                }
            }

            override fun onBeginningOfSpeech() {
                mainHandler.post { status = "Listening…" }
            }

            override fun onRmsChanged(rmsdB: Float) = Unit

            override fun onEndOfSpeech() {
                mainHandler.post { status = "Got it…" }
            }

            // Every error releases the recognizer, shows the mapped message and fires onFinished.
            // onUnavailable also fires only for ERROR_CLIENT and missing permissions. For example,
            // ERROR_NO_MATCH shows "Didn't catch that", calls onFinished, and does not call
            // onUnavailable.
            override fun onError(error: Int) {
                mainHandler.post {
                    destroyRecognizer()
                    status = voiceErrorMessage(error)
                    onFinished()
                    if (
                        error == SpeechRecognizer.ERROR_CLIENT ||
                        error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                    ) {
                        onUnavailable()
                    }
                }
            }

            // Only the final result is committed; a missing one shows a status instead.
            override fun onResults(results: Bundle?) {
                // The Bundle is read inside the callback before posting, and only the trimmed text
                // crosses to the main thread. For example, ["  play jazz ", "play chess"] gives
                // "play jazz".
                val text = voiceResultFromList(
                    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
                )
                mainHandler.post {
                    destroyRecognizer()
                    // With no usable text, onResult is skipped, but onFinished still runs after
                    // the status is set.
                    if (text != null) {
                        status = ""
                        onResult(text)
                    } else {
                        // Couldn't make out a result.
                        status = "Didn't catch that"
                    }
                    onFinished()
                }
            }

            override fun onPartialResults(partialResults: Bundle?) {
                // Interim hypothesis shown live so the user sees it forming;
                // only the final [onResults] is committed to the search field.
                val partial = voiceResultFromList(
                    partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
                )
                // A blank hypothesis is ignored, so the status keeps its previous value, such as
                // "Listening…", instead of going empty.
                if (!partial.isNullOrBlank()) {
                    mainHandler.post { status = partial }
                }
            }

            override fun onEvent(eventType: Int, params: Bundle?) = Unit

            override fun onBufferReceived(buffer: ByteArray?) = Unit
        })
        // Up to three hypotheses are requested, but only the first one is ever used.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            // Stream the recognizer's live hypothesis (surfaced as status text).
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        }
        // Setting the state before startListening means the UI shows capture at once, even before
        // the recognizer reports it is ready.
        listening = true
        status = "Listening…"
        // Degrade to "unavailable" rather than crash if starting fails.
        val started = runCatching {
            recognizer.startListening(intent)
        }.isSuccess
        // Unlike the error callback, this failure path does not call onFinished.
        if (!started) {
            destroyRecognizer()
            status = "Voice unavailable — use the keyboard"
            onUnavailable()
        }
    }

    // RECORD_AUDIO is a dangerous permission: ask the user on tap (never on
    // compose). On grant, start listening; on deny, fall back to the keyboard.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) startListening() else {
            // A denial sets a status and onUnavailable, but never calls onFinished.
            status = "Microphone permission needed"
            onUnavailable()
        }
    }

    // Release the recognizer when the screen leaves composition mid-capture.
    DisposableEffect(Unit) {
        // The effect is keyed on Unit, so this runs only when the composable leaves composition,
        // not on recomposition.
        onDispose {
            destroyRecognizer()
        }
    }

    // Tapping while already listening restarts capture, because startListening first tears down
    // the previous recognizer.
    val toggle: () -> Unit = {
        if (hasMicPermission(context)) {
            startListening()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    return VoiceSearchHandle(
        available,
        listening,
        status,
        toggle,
        {
            // Stopping clears the status and releases the recognizer, but fires neither onFinished
            // nor onUnavailable.
            destroyRecognizer()
            status = ""
        },
    )
}
