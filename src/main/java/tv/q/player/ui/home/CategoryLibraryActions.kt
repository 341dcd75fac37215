/*
 * Wraps two callbacks: one builds a category's menu items, the other applies a chosen item id and
 * reports success.
 */
package tv.q.player.ui.home

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tv.q.player.data.library.LibraryMenuAction
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.menu.TvMenuItem

internal class CategoryLibraryActions(
    private val openMenu: (Category) -> List<TvMenuItem>,
    private val applyItem: (String) -> Boolean,
) {
    fun open(category: Category): List<TvMenuItem> = openMenu(category)

    fun apply(id: String): Boolean = applyItem(id)
}

/*
 * Builds the Favourite TV add and remove menu items for a category and runs the one the user
 * picks. resolve records the category and the current profile, then offers items only when a
 * library scope is loaded, CategoryIntentPolicy.actual accepts the category id, and the category
 * belongs to the scope's playlist. invoke reads those recorded values, so resolve must run for a
 * category before its action is invoked. The save runs in a coroutine and its outcome is shown as
 * a toast.
 */
@Composable
internal fun rememberCategoryLibraryActions(
    repository: QRepository = koinInject(),
): CategoryLibraryActions {
    // Starts as null until the repository flow emits, so resolve offers no items before the
    // library scope has loaded.
    val scopeState = repository.libraryScope.collectAsState(null)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val category = remember { mutableStateOf<Category?>(null) }
    val profileId = remember { mutableStateOf<String?>(null) }
    // The lambda reads scopeState.value on each call, so it always sees the latest scope, not the
    // one present when it was remembered.
    val resolve = remember(scopeState) {
        { resolved: Category ->
            category.value = resolved
            profileId.value = scopeState.value?.profileId
            val currentScope = scopeState.value
            if (currentScope == null || CategoryIntentPolicy.actual(resolved.id).not() ||
                resolved.playlistId != currentScope.playlistId) {
                emptyList()
            } else {
                buildList {
                    // Only LIVE categories get an item, so other kinds yield an empty list; a live
                    // category already in tvCategoryIds gets "library-tv-remove".
                    if (resolved.kind == MediaKind.LIVE) {
                        val selected = resolved.id in currentScope.tvCategoryIds
                        add(
                            TvMenuItem(
                                if (selected) "library-tv-remove" else "library-tv-add",
                                if (selected) "Remove category from Favourite TV" else "Add category to Favourite TV",
                            ),
                        )
                    }
                }
            }
        }
    }
    // Returns true for either library id as soon as the save is launched, before it finishes; any
    // other id returns false.
    val invoke = remember(scope, repository, context) {
        { id: String ->
            if (id in setOf("library-tv-add", "library-tv-remove")) {
                // Category and profile are captured when the action is picked, not when it is saved.
                val captured = category.value
                val capturedProfile = profileId.value
                scope.launch {
                    // True for "library-tv-add" and false for "library-tv-remove".
                    val wanted = id.endsWith("-add")
                    LibraryMenuAction.run(
                        {
                            // If the playlist or profile changed after the action was picked,
                            // nothing is saved and the failure toast is shown.
                            val currentScope = repository.libraryScope.first()
                            if (
                                captured == null ||
                                currentScope.playlistId != captured.playlistId ||
                                currentScope.profileId != capturedProfile
                            ) {
                                false
                            } else {
                                val saved = repository.setFavouriteTvCategory(
                                    captured.playlistId,
                                    captured.id,
                                    wanted,
                                    capturedProfile,
                                )
                                // Success also needs the scope after saving to show the change;
                                // for example, an add whose id is then missing from tvCategoryIds
                                // reports "Could not save category".
                                val currentAfter = repository.libraryScope.first()
                                saved &&
                                    currentAfter.playlistId == captured.playlistId &&
                                    currentAfter.profileId == capturedProfile &&
                                    (captured.id in currentAfter.tvCategoryIds) == wanted
                            }
                        },
                        { saved ->
                            Toast.makeText(
                                context,
                                when {
                                    !saved -> "Could not save category"
                                    wanted -> "Category added to Favourite TV"
                                    else -> "Category removed from Favourite TV"
                                },
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                    )
                }
                true
            } else {
                false
            }
        }
    }
    return CategoryLibraryActions(resolve, invoke)
}
