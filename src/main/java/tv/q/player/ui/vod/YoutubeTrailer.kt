/*
 * Turns a trailer value into a YouTube video id and builds watch URLs, search URLs and a
 * TrailerActivity Intent from it. The value can be a bare id accepted by idPattern or an http(s)
 * YouTube link. videoId is the one parser, and url, nativeUri and ownedIntent all call it, so
 * changing its rules changes every caller. open finds an Activity behind the given Context and
 * starts the intent built by ownedIntent. If that fails, it shows a Toast and returns false
 * instead of throwing.
 */
package tv.q.player.ui.vod

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.widget.Toast
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

object YoutubeTrailer {
    private val idPattern = Regex("")

    /**
     * The trimmed input is first tried against idPattern as it stands, then parsed as a URI. A
     * parse error, a scheme other than http or https, or an unlisted host gives null. Whatever is
     * extracted must pass idPattern again at the end, so a matching host alone never yields an id.
     */
    fun videoId(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (idPattern.matches(value)) return value
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme !in setOf("http", "https")) return null
        val host = uri.host?.lowercase(Locale.ROOT)
        val path = uri.path.orEmpty().trimEnd(*charArrayOf())
        // youtu.be carries the id as the whole path. The three youtube.com hosts carry it in a
        // query parameter on /watch, or after an /embed/, /shorts/ or /live/ prefix. Any further
        // path segments stay in the result and are left to the final idPattern check.
        val id = when (host) {
            "youtu.be" -> path.removePrefix("/")
            "youtube.com", "www.youtube.com", "m.youtube.com" ->
                if (path == "/watch") {
                    // Takes the first query pair whose key matches, URL-decodes its value, and
                    // turns a decoding error into null rather than an exception.
                    uri.rawQuery.orEmpty().split(*charArrayOf())
                        .firstOrNull { it.substringBefore('=') == "" }
                        ?.substringAfter('=')
                        ?.let { encoded -> runCatching { URLDecoder.decode(encoded, Charsets.UTF_8.name()) }.getOrNull() }
                } else {
                    when {
                        path.startsWith("/embed/") -> path.removePrefix("/embed/")
                        path.startsWith("/shorts/") -> path.removePrefix("/shorts/")
                        path.startsWith("/live/") -> path.removePrefix("/live/")
                        else -> null
                    }
                }
            else -> null
        }
        return id?.takeIf(idPattern::matches)
    }

    /**
     * Never returns null. When no id can be extracted, it falls back to a YouTube search for the
     * title followed by the word trailer, form-encoded. nativeUri below returns null in that case
     * instead.
     */
    fun url(trailer: String?, title: String): String =
        videoId(trailer)?.let { "https://www.youtube.com/watch?v=" + it }
            ?: "https://www.youtube.com/results?search_query=" +
            URLEncoder.encode("$title trailer", Charsets.UTF_8.name())

    fun nativeUri(trailer: String?): String? =
        videoId(trailer)?.let { "https://www.youtube.com/watch?v=" + it }

    fun open(
        context: Context,
        trailer: String?,
        title: String,
        kind: String = "movie",
    ): Boolean {
        // Without an Activity in the wrapper chain, the plain Context starts the intent and
        // ownedIntent adds FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
        // activity from a non-Activity context.
        val activity = context.findActivity()
        // runCatching catches every exception from startActivity, for example
        // ActivityNotFoundException, so callers only ever see the Boolean.
        val safe = runCatching {
            (activity ?: context).startActivity(
                ownedIntent(
                    context = activity ?: context,
                    trailer = trailer,
                    title = title,
                    kind = kind,
                    newTask = activity == null,
                ),
            )
        }.isSuccess
        if (!safe) Toast.makeText(context, "Could not open trailer. You are still in Q.", Toast.LENGTH_LONG).show()
        return safe
    }

    fun ownedIntent(
        context: Context,
        trailer: String?,
        title: String,
        kind: String,
        newTask: Boolean,
    ): Intent =
        Intent(context, TrailerActivity::class.java).apply {
            // The id extra is null when videoId rejects the trailer. The title is capped at 240
            // characters, and any kind other than "series" is stored as "movie".
            putExtra("trailer_video_id", videoId(trailer))
            putExtra("trailer_title", title.take(240))
            putExtra("trailer_kind", if (kind == "series") "series" else "movie")
            if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    // Walks the ContextWrapper chain; the seen set stops on cycles.
    private fun Context.findActivity(): Activity? {
        var current = this
        val seen = mutableSetOf<Context>()
        while (seen.add(current)) {
            // Returns null as soon as a baseContext is null or the chain reaches a Context that is
            // neither an Activity nor a ContextWrapper.
            when (current) {
                is Activity -> return current
                is ContextWrapper -> current = current.baseContext ?: return null
                else -> return null
            }
        }
        return null
    }

}
