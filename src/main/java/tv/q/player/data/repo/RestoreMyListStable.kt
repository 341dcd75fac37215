/*
 * Wraps the restore body as a suspend function returning a status message, so it always runs
 * inside the settings store's stable-profile scope.
 */
package tv.q.player.data.repo

/** Runs the restore body through the settings store's withStableProfile. */
internal class RestoreMyListStable(
    private val repository: QRepository,
    private val ticket: QRepository.MyListRestoreTicket,
) : suspend () -> String {
    override suspend operator fun invoke(): String = repository.settings.withStableProfile(
        RestoreMyListBody(repository, ticket)
    )
}
