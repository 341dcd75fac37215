/*
 * Captures a reorder snapshot when a lane's visible order equals the expected list and two reads
 * agree, recording the first read in reorderTickets under that snapshot.
 */
package tv.q.player.data.repo

internal suspend fun tv.q.player.data.repo.QRepository.captureReorder(
    lane: tv.q.player.data.library.ReorderLane,
    playlistId: String,
    expected: List<String>
): tv.q.player.data.library.ReorderSnapshot? {
    val first = readReorder(lane) ?: return null
    // The comparison is exact, so the same ids in a different order also return null.
    if (first.playlistId != playlistId || first.visible != expected) return null
    if (!tv.q.player.data.library.ReorderPolicy.permutation(expected, expected)) return null
    // Read again to make sure the state stayed the same.
    val second = readReorder(lane) ?: return null
    if (second != first) return null
    val snapshot = tv.q.player.data.library.ReorderSnapshot(
        first.playlistId,
        first.profileId,
        lane,
        first.visible,
        reorderOwner,
        first
    )
    reorderTickets[snapshot] = first
    return snapshot
}
