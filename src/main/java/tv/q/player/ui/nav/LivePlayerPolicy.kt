/*
 * Blank ids never load; while active, only a different id, a null current id included, triggers a
 * reload.
 */
package tv.q.player.ui.nav

/**
 * A stream is reloaded only for a non-blank id, and only when playback is
 * inactive or the id differs from the current one.
 */
internal object LivePlayerPolicy {
    fun shouldReloadStream(currentId: String?, nextId: String, active: Boolean): Boolean =
        nextId.isNotBlank() && (!active || currentId != nextId)
}
