/*
 * Exposes a validity check of a bulk snapshot against desired tick states as a suspend function
 * that returns the result of valid.
 */
package tv.q.player.data.repo

internal class SaveMyListTicksCheck(
    private val repository: QRepository,
    private val snapshot: QRepository.MyListBulkSnapshot,
    private val desired: Map<String, Boolean>,
) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean = valid(repository, snapshot, desired)
}
