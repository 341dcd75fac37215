/*
 * Sorts WebView URLs for the trailer page into allowed, blocked or opened outside. Every check
 * first runs safe, which parses the URL and returns null for anything outside its accepted shape.
 * After that, decide treats subframe and main-frame loads differently, popup only needs a gesture,
 * and isYoutube matches YouTube hosts.
 */
package tv.q.player.ui.vod

import java.net.URI
import java.util.Locale

/**
 * Navigation policy for the trailer WebView. Only http(s) URLs with a host,
 * no user info, no control characters or backslashes and a default port are
 * considered safe. Main-frame loads are allowed only for the HTTPS root of
 * the package-name host; anything else opens externally on a user gesture
 * or is blocked.
 */
internal object TrailerNavigation {
    enum class Action { ALLOW, BLOCK, EXTERNAL }

    private fun safe(raw: String): URI? {
        // Spaces, control characters (code 0x20 or lower) and backslashes reject the URL before it
        // is parsed.
        if (raw.any { it.code <= 0x20 || it == '\\' }) return null
        // A syntax error from URI becomes null instead of being thrown.
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme !in listOf("https", "http") || uri.host.isNullOrEmpty() || uri.rawUserInfo != null) {
            return null
        }
        val explicitPort = uri.port
        if (explicitPort != -1 && explicitPort != if (scheme == "https") 443 else 80) return null
        return uri
    }

    fun legacyAllows(url: String): Boolean = safe(url)?.scheme.equals("https", true)

    fun decide(
        url: String,
        packageName: String,
        mainFrame: Boolean,
        gesture: Boolean,
    ): Action {
        val uri = safe(url) ?: return Action.BLOCK
        // Subframes are allowed for any https URL that passes safe, and plain http is blocked.
        if (!mainFrame) return if (uri.scheme.equals("https", true)) Action.ALLOW else Action.BLOCK
        val isTrustedPlayerDocument = uri.scheme.equals("https", true) &&
            uri.host.equals(packageName, ignoreCase = true) &&
            uri.path in listOf("", "/")
        return when {
            isTrustedPlayerDocument -> Action.ALLOW
            gesture -> Action.EXTERNAL
            else -> Action.BLOCK
        }
    }

    /**
     * Popups never load in the WebView: with a gesture and a URL that passes safe they go outside,
     * and otherwise they are blocked.
     */
    fun popup(url: String, userGesture: Boolean): Action =
        if (userGesture && safe(url) != null) Action.EXTERNAL else Action.BLOCK

    fun isYoutube(url: String): Boolean {
        val host = safe(url)?.host?.lowercase(Locale.ROOT) ?: return false
        // Matches the bare hosts and any subdomain of youtube.com, such as m.youtube.com;
        // notyoutube.com fails because the suffix check needs the leading dot.
        return host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
    }
}
