/*
 * Logo bytes with caching hints; freshness defaults to 86,400,000 ms.
 */
package tv.q.player.net

data class LogoDownload(
    val bytes: ByteArray,
    val persist: Boolean = true,
    val freshForMs: Long = 24 * 60 * 60 * 1000,
)
