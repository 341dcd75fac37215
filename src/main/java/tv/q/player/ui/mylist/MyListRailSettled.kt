/*
 * Checks a lazy rail's layout against ids: the counts must match and each visible key must equal
 * the id at its index.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.lazy.LazyListLayoutInfo

internal fun isMyListRailSettled(info: LazyListLayoutInfo, contentIds: List<String>): Boolean =
    info.totalItemsCount == contentIds.size &&
        info.visibleItemsInfo.all { contentIds.getOrNull(it.index) == it.key }
