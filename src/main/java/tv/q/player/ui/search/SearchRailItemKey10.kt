package tv.q.player.ui.search

class SearchRailItemKey10<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}
