/*
 * Looks up whether a VOD target is a favourite. If the menu opened for that target is still
 * current, it marks the menu ready and shows Open, a favourite toggle and Cancel. A nonce held in
 * vodNonce identifies each opening, and a mismatch makes the result be discarded.
 */
package tv.q.player.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import tv.q.player.data.model.MediaKind
import tv.q.player.ui.menu.FavouriteMenu
import tv.q.player.ui.menu.TvMenuItem
import java.util.concurrent.CancellationException

internal suspend fun refreshVodMenu(
    vm: HomeViewModel,
    target: HomeFavouriteTarget,
    nonce: Int,
    vodNonce: MutableState<Int>,
    menuVod: MutableState<HomeFavouriteTarget?>,
    vodReady: MutableState<Boolean>,
    vodBusy: MutableState<Boolean>,
    vodJob: MutableState<Job?>,
    menu: MutableState<List<TvMenuItem>>,
    menuIndex: MutableState<Int>,
) {
    try {
        val favourite = vm.homeFavourites.membership(target)
        // The menu was closed or reopened for another item meanwhile.
        if (nonce != homeVodNonce(vodNonce) || homeMenuVod(menuVod) != target) return
        // A null membership closes the menu instead of showing it without a favourite entry.
        if (favourite == null) {
            dismissVodMenu(vodNonce, menuVod, vodReady, vodBusy, vodJob, menu)
            return
        }
        setHomeVodReady(vodReady, true)
        // Movie targets map to MediaKind.MOVIE, and every other kind maps to SERIES for the
        // favourite entry.
        setHomeMenu(
            menu,
            listOf(
                TvMenuItem("open", "Open"),
                FavouriteMenu.item(favourite, if (target.kind == HomeVodKind.Movie) MediaKind.MOVIE else MediaKind.SERIES),
                TvMenuItem("cancel", "Cancel"),
            ),
        )
        // Selection starts on the first entry, Open.
        setHomeMenuIndex(menuIndex, 0)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends as cancelled instead of closing the
        // menu.
        throw cancelled
    } catch (e: Exception) {
        // Other failures close the menu only if no newer opening has bumped the nonce. The target
        // is not rechecked here.
        if (nonce == homeVodNonce(vodNonce)) {
            dismissVodMenu(vodNonce, menuVod, vodReady, vodBusy, vodJob, menu)
        }
    }
}
