/*
 * Keeps compile-time brand text and intro timing values in one object, so every screen reads the
 * same strings and durations.
 */
package tv.q.player.ui.brand

/** Shared brand constants. */
object QBrand {
    const val siteTag = "player-site.example"

    const val wordmark = "Q"
    const val tagline = "Your TV, your way"

    // How long the splash is shown.
    const val splashMs = 1_800L

    // Upper bound on how long the intro may run before it is given up on.
    const val introTimeoutMs = 10_000L

    // Playback volume for the intro.
    const val introVolume = 0.8f
}
