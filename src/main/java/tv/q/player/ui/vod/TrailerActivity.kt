/*
 * Plays one trailer inside Q: a WebView page from TrailerHtml whose player events come back
 * through the QTrailer bridge and are gated by TrailerPolicy, and whose navigation TrailerNavigation
 * sorts into allowed, blocked or opened outside. Without a video id the YouTube search for the
 * title opens outside and the activity closes.
 */
package tv.q.player.ui.vod

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import java.util.UUID

class TrailerActivity : Activity() {
    private val token = UUID.randomUUID().toString()
    private val policy = TrailerPolicy(token)
    private var web: WebView? = null
    private lateinit var message: TextView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra("trailer_video_id")
        val title = intent.getStringExtra("trailer_title").orEmpty()
        if (id == null) {
            openOutside(YoutubeTrailer.url(null, title))
            finish()
            return
        }
        message = TextView(this).apply { gravity = Gravity.CENTER; text = "Loading trailer…" }
        val view = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            addJavascriptInterface(Bridge(), "QTrailer")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    when (TrailerNavigation.decide(request.url.toString(), packageName, request.isForMainFrame, request.hasGesture())) {
                        TrailerNavigation.Action.ALLOW -> false
                        TrailerNavigation.Action.EXTERNAL -> { openOutside(request.url.toString()); true }
                        TrailerNavigation.Action.BLOCK -> true
                    }
            }
        }
        web = view
        setContentView(FrameLayout(this).apply { addView(view); addView(message) })
        runCatching { TrailerHtml.page(id, token, packageName) }
            .onSuccess { view.loadDataWithBaseURL("https://$packageName/", it, "text/html", "utf-8", null) }
            .onFailure { policy.fail("YouTube could not play this trailer."); show() }
    }

    // The policy is suspended only on the way out, as nothing resumes it; a brief leave pauses
    // the page alone, and onResume starts it again.
    override fun onPause() {
        super.onPause()
        if (isFinishing) policy.suspend()
        web?.onPause()
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
    }

    override fun onDestroy() {
        web?.destroy()
        web = null
        super.onDestroy()
    }

    private fun show() {
        message.text = policy.error.orEmpty()
        message.visibility = if (policy.presentation == TrailerPolicy.Presentation.READY) android.view.View.GONE else android.view.View.VISIBLE
    }

    private fun openOutside(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(this, "Could not open trailer. You are still in Q.", Toast.LENGTH_LONG).show() }
    }

    /** The page's `QTrailer.event(token, type, value)` calls; they arrive off the main thread. */
    private inner class Bridge {
        @JavascriptInterface
        fun event(generation: String, type: String, value: Int) {
            runOnUiThread { if (policy.event(generation, type, value)) finish() else show() }
        }
    }
}
