/*
 * Bundles an item's id, name, media kind and type string.
 */
package tv.q.player.ui.mylist

import tv.q.player.data.model.MediaKind

internal data class MyListTarget(
    val id: String,
    val name: String,
    val kind: MediaKind,
    val type: String,
)
