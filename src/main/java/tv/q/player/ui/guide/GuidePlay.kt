package tv.q.player.ui.guide

/** Channel-activation decision for the guide's CENTER press. */
object GuidePlay {
    /**
     * True when [selectedId] is non-blank and is the channel already playing
     * ([playingId]), so the press should open it fullscreen.
     */
    fun opensFullscreen(playingId: String?, selectedId: String): Boolean =
        selectedId.isNotBlank() && playingId == selectedId
}
