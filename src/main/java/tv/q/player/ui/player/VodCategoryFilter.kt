/*
 * Builds the VOD category sidebar by testing each category against the context's playlist id, its
 * hidden ids and, while the PIN is on, the looksAdult name test.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Category
import tv.q.player.data.repo.looksAdult

/**
 * Pure filter for the TV multi-stream picker's VOD category sidebar: keeps
 * the context playlist's categories, drops DATA-hidden ones and, while a PIN
 * is set, parent-PIN-locked ("Adult"/"18+" folders, by [looksAdult]) ones.
 * A null list or an absent context yields an empty list.
 */
internal object VodCategoryFilter {
    /**
     * looksAdult gets null as its second argument, so only the category name is tested. Every
     * check sits behind ctx != null.
     */
    suspend operator fun invoke(
        e: List<Category>?,
        ctx: MultiContext?,
    ): List<Category> =
        (e ?: emptyList()).filter { c ->
            ctx != null && c.playlistId == ctx.playlistId &&
                c.id !in ctx.hidden && !(ctx.pinOn && looksAdult(c.name, null))
        }
}
