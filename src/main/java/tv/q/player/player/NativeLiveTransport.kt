/*
 * Recognises http or https live URLs whose path is /live/<a>/<b>/<digits> ending in .m3u8 or .ts,
 * ignoring case. It rewrites that ending while keeping any query and fragment. primary chooses the
 * form to try first, and fallback gives the alternative.
 */
package tv.q.player.player

import java.net.URI

// Switches live stream URLs between their MPEG-TS and HLS forms.
object NativeLiveTransport {
  object ExplicitFallback

  private val livePath = Regex(
    "^/live/[^/]+/[^/]+/[0-9]+\\.(m3u8|ts)$",
    RegexOption.IGNORE_CASE,
  )

  private fun canonical(url: String): URI? = runCatching {
    // Malformed URLs, other schemes and paths that do not match all give null.
    URI(url).takeIf { it.scheme in listOf("http", "https") && it.rawPath.orEmpty().matches(livePath) }
  }.getOrNull()

  // Only recognised live URLs change; an HLS one is played as MPEG-TS first.
  fun primary(url: String): String = canonical(url)
    ?.let { if (it.rawPath.endsWith(".m3u8", true)) replaceExtension(url, "m3u8".length, "ts") else url }
    ?: url

  // The other transport for a recognised live URL, or the MPEG-TS form of any HLS URL.
  fun fallback(url: String): String? {
    canonical(url)?.let { parsed ->
      return if (parsed.rawPath.endsWith(".ts", true)) replaceExtension(url, "ts".length, "m3u8")
      else replaceExtension(url, "m3u8".length, "ts")
    }
    // An unrecognised URL gets the .ts form only when its whole string ends in .m3u8; anything
    // else gives null.
    return if (url.endsWith(".m3u8")) url.removeSuffix(".m3u8") + ".ts" else null
  }

  // Swaps the extension that ends before any query or fragment, keeping both.
  private fun replaceExtension(url: String, oldLength: Int, next: String): String {
    // For "a/1.ts#t", end is 6, so "a/1." + "m3u8" + "#t" gives "a/1.m3u8#t".
    val end = listOf(url.indexOf('?'), url.indexOf('#'), url.length).filter { it >= 0 }.min()
    return url.substring(0, end - oldLength) + next + url.substring(end)
  }
}
