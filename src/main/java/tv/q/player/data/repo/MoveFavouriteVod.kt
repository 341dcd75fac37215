/*
 * Loads the favourite rows for one media kind into the caller's ref, then asks LibraryPolicy to
 * move itemId by delta within the current library scope; true only for a non-null result.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem

internal suspend fun moveFavouriteVod(
    rows: Ref.ObjectRef<List<VodItem>>,
    repository: QRepository,
    kind: MediaKind,
    itemId: String,
    delta: Int,
): Boolean {
    rows.element = repository.observeVod(kind.name, "FAV").first()
    val scope = repository.libraryScope.first()
    return LibraryPolicy.moveVod(scope, rows.element, itemId, kind, delta) != null
}
