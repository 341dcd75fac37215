/*
 * Requests the opposite of the current favourite flag for a series through the view model, stores
 * the returned flag and shows a short toast.
 */
package tv.q.player.ui.vod

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.ui.menu.FavouriteMenu

/** Flips a series' favourite state and toasts the outcome. */
internal suspend fun toggleSeriesFavourite(
    context: Context,
    viewModel: VodViewModel,
    item: VodItem,
    favourite: MutableState<Boolean>,
) {
    val now = runCatching {
        viewModel.setFav(item.id, MediaKind.SERIES, !favourite.value)
    }.getOrNull()
    // If favourite is true, false is requested; a thrown call gives null, which leaves the state
    // unchanged and shows the fallback message.
    if (now != null) favourite.value = now
    Toast.makeText(
        context,
        now?.let { FavouriteMenu.confirmation(MediaKind.SERIES, it) } ?: "Could not update favourites",
        Toast.LENGTH_SHORT,
    ).show()
}
