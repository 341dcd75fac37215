/*
 * Builds the category rail rows for live and on-demand browsing: fixed rows come first, then the
 * playlist's categories. For live lists, pinOn drops categories flagged by looksAdult, pinned ids
 * rise to the top with a star, and the rest are sorted.
 */
package tv.q.player.ui.browse

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.UserList
import tv.q.player.data.repo.looksAdult
import tv.q.player.ui.nav.PlayArgs

internal fun liveCategories(
    cats: List<Category>, 
    pinnedIds: Set<String>, 
    pinOn: Boolean,
    sort: String = "playlist", // "playlist" / "az" / "used" order
    usedIds: List<String> = emptyList(),
    userLists: List<UserList> = emptyList()
): List<CatRow> {
    // Filtering happens before the pinned split, so a pinned category that looksAdult flags is
    // hidden as well.
    val src = if (pinOn) cats.filterNot { looksAdult(it.name, null) } else cats
    val pinned = src.filter { it.id in pinnedIds }
    var others = src.filter { it.id !in pinnedIds }
    
    // Sort the non-pinned categories
    others = when (sort) {
        "az" -> others.sortedBy { it.name.lowercase() }
        "used" -> {
            // Maps each id to its position in usedIds, so usedIds [b, a] puts b before a. Unused
            // ids get Int.MAX_VALUE and, because sortedBy is stable, keep playlist order at the
            // end.
            val orderedIds = usedIds.withIndex().associate { it.value to it.index }
            others.sortedBy { orderedIds[it.id] ?: Int.MAX_VALUE }
        }
        else -> others // playlist order
    }

    return buildList {
        add(CatRow("ALL", "All"))
        add(CatRow("FAV", "Favourites"))
        pinned.forEach { add(CatRow(it.id, "★ ${it.name}")) }
        others.forEach { add(CatRow(it.id, it.name)) }
    }
}

internal fun vodCategories(
    cats: List<Category>,
    userLists: List<UserList> = emptyList()
): List<CatRow> = buildList {
    add(CatRow("ALL", "All"))
    add(CatRow("FAV", "Favourites"))
    add(CatRow("HISTORY", "History"))
    
    // Add API categories, skipping ids reserved for the fixed rows
    cats.filter { it.id !in setOf("ALL", "FAV", "HISTORY") }.forEach {
        add(CatRow(it.id, it.name))
    }
}

val MiniPreviewWidth: Dp = 320.dp
val MiniPreviewHeight: Dp = 180.dp
val CategoryRailWidth: Dp = 208.dp
