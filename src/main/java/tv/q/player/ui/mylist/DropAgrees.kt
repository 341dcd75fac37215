package tv.q.player.ui.mylist

// True when the held move's draft order and first environment entries agree with the given
// base row and environment.
internal fun dropAgrees(
    heldMove: MyListMoveSession,
    pair: Pair<List<String>, List<Any>>,
): Boolean = MyListMovePolicy.agrees(
    heldMove.draft.orderedIds,
    pair.first,
    heldMove.environment.take(3),
    pair.second,
)
