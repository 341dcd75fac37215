/*
 * Returns the first candidate that, once trimmed, is non-empty and is not the word null in any
 * case; the result is the trimmed text.
 */
package tv.q.player.data.repo

/**
 * Picks artwork from candidate fields, skipping blank values and the literal
 * `"null"`.
 */
object VodArtwork {
    /** Return the first usable image URL, preserving source order. */
    fun pick(vararg candidates: String?): String? =
        candidates
            .mapNotNull { candidate ->
                val value = candidate?.trim()
                // For example, " NULL " is skipped and " a.jpg " yields "a.jpg".
                value?.takeIf {
                    it.isNotEmpty() && !it.equals("null", ignoreCase = true)
                }
            }
            .firstOrNull()
}
