/*
 * Buffer durations in milliseconds, shared by live and non-live playback. For example, canStart
 * passes with 300_000 µs buffered at speed 0.5, since that gives 600_000, which meets 600 ms.
 */
package tv.q.player.player

/**
 * Canlı zap ve VOD tamponu — tek değer kümesi.
 */
object LiveTuneBuffer {
    /** VOD tamponu bu süreye ulaşınca yükleme durur. */
    const val VodRefillMaxMs = 30_000

    const val MinMs = 25_000
    const val MaxMs = 90_000

    /** Canlıda ilk oynatma için gereken tampon. */
    const val StartMs = 600L

    const val VodStartMs = 2500

    const val RebufferMs = 12_000

    fun canStart(live: Boolean, rebuffering: Boolean, bufferedUs: Long, speed: Float): Boolean =
        live && !rebuffering &&
            speed > 0f &&
            bufferedUs.toDouble() / speed >= StartMs * 1_000
}
