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

// Checks that the environment is unchanged and every ticked id still matches the snapshot.
internal suspend fun valid(
    repository: QRepository,
    snapshot: QRepository.MyListBulkSnapshot,
    desired: Map<String, Boolean>,
): Boolean {
    if (!repository.bulkEnvironmentCurrent(snapshot)) return false
    if (snapshot.mode != "channels") {
        return desired.keys.all { id -> snapshot.categories.any { it.id == id } }
    }
    // In channels mode an id passes only if the catalog still has the channel, the channel
    // is visible, and its playlist and category still equal those in the snapshot.
    return desired.keys.all { id ->
        val channel = repository.catalog.channel(id)?.toModel()
        channel != null &&
            channel.playlistId == snapshot.playlistId &&
            channel.categoryId == snapshot.channelCategories[id] &&
            repository.isChannelVisible(channel)
    }
}
