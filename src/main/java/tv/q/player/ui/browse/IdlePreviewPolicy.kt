package tv.q.player.ui.browse

/** Decides when the idle preview shows the brand card. */
internal object IdlePreviewPolicy {
    /** The brand shows only when opted in and there is no channel, source,
     * failure or notice to show instead. */
    fun showBrand(
        optedIn: Boolean,
        hasChannel: Boolean,
        hasSource: Boolean,
        failed: Boolean,
        hasNotice: Boolean,
    ): Boolean =
        optedIn && !hasChannel && !hasSource && !failed && !hasNotice
}
