package tv.q.player.ui.mylist

// True when the currently displayed row holds exactly the given ids in the same order.
internal fun displayedIdsMatch(
    current: List<String>,
    ids: List<String>,
): Boolean = current == ids
