/*
 * Fixed connection rules: a playlist is a demo only when its type is exactly "DEMO", and home
 * opens only when live channels exist.
 */
package tv.q.player.data.repo

/** Connection / demo rules. */
object ConnectGate {
    fun isDemoPlaylist(type: String?): Boolean = type == "DEMO"

    /** Whether to announce that the TV guide keeps loading in the background. */
    fun announceBackgroundEpg(): Boolean = true

    /** Whether to wait for TV listings before showing home tabs. */
    fun awaitEpgBeforeHome(): Boolean = false

    fun mayOpenHome(liveChannels: Int): Boolean = liveChannels > 0
}
