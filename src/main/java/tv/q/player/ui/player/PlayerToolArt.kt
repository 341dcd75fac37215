/*
 * Tests a tool id against a fixed set; any other id, including an empty one, returns false.
 */
package tv.q.player.ui.player

/**
 * Tool ids that have their own rail glyph.
 */
internal object PlayerToolArt {

    private val ids = setOf(
        "channels", "recordings", "multi", "audio", "subs", "fit", "start", "vod",
    )

    fun supports(id: String): Boolean = id in ids
}
