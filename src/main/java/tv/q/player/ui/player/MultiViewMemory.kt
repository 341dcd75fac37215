/*
 * Keeps one remembered multi-view layout in memory and rebuilds it around a new primary stream.
 * remember stores up to five panes, zeroes resume positions for media not marked non-live, and
 * normalises the order and resize keys to the stored panes. restore puts the new primary in slot
 * 0, trims or pads to the requested count, and empties slots whose media is from another playlist
 * or is rejected by the caller's filter. Each successful remember replaces the earlier snapshot.
 */
package tv.q.player.ui.player

import tv.q.player.ui.nav.PlayArgs

class MultiViewMemory {
    /**
     * Null until a qualifying layout is remembered, and restore returns null while it is.
     */
    private var saved: MultiRememberedLayout? = null

    fun remember(
        panes: List<MultiRememberedPane>,
        order: List<Int>,
        resize: Map<Int, Int>,
    ) {
        // Fewer than two panes, or no media in the first pane, leaves any earlier snapshot in
        // place.
        if (panes.size < 2 || panes.first().media == null) return
        val normalized = panes.take(5).map { pane ->
            val resume = if (pane.media?.args?.live == false) pane.positionMs.coerceAtLeast(0L) else 0L
            pane.copy(positionMs = resume)
        }
        saved = MultiRememberedLayout(
            panes = normalized,
            order = MultiView.paneOrder(order, normalized.size),
            resize = resize.filterKeys { it in normalized.indices },
        )
    }

    fun restore(
        primary: MultiPaneMedia,
        count: Int,
        allowed: (MultiPaneMedia) -> Boolean,
    ): MultiRememberedLayout? {
        val remembered = saved ?: return null
        // The snapshot is reused only when its first pane came from the primary's playlist and the
        // count is a supported size.
        if (remembered.panes.firstOrNull()?.media?.playlistId != primary.playlistId || count !in MultiView.sizes) return null

        // A remembered copy of the primary gives its slot to the old first
        // pane; the primary always takes slot 0.
        val panes = remembered.panes.toMutableList()
        val collisionIndex = panes.indexOfFirst {
            it?.media?.args?.id == primary.args.id && it.media?.args?.kind == primary.args.kind
        }
        // Index 0 needs no swap because slot 0 is overwritten next, and -1 means there is no
        // collision. For example, panes [A, B, P] with primary P become [P, B, A].
        if (collisionIndex > 0) {
            panes[collisionIndex] = panes[0]
        }
        panes[0] = MultiRememberedPane(primary)

        // Slots past the remembered list become null, so count 5 from three remembered panes
        // yields two empty slots.
        val activePanes = (0 until count).map { index ->
            panes.getOrNull(index)?.takeIf { pane ->
                val media = pane.media
                media != null && media.playlistId == primary.playlistId && allowed(media)
            }
        }
        return MultiRememberedLayout(
            panes = activePanes,
            order = MultiView.paneOrder(remembered.order, count),
            resize = remembered.resize.filterKeys { it in activePanes.indices },
        )
    }
}
