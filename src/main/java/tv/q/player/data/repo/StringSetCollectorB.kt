/*
 * Emits each list as a set, where duplicates collapse and first-seen order is kept, so [x, y, x]
 * becomes {x, y}.
 */
package tv.q.player.data.repo

class StringSetCollectorB(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>
) : kotlinx.coroutines.flow.FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        collector.emit(value.toSet())
    }
}
