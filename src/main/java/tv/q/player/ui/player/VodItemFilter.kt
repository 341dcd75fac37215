/*
 * Builds the picker's initial VOD grid for one kind and category. It first gathers the ids of
 * categories whose names look adult, then keeps the items of the matching kind that
 * MultiView.vodAllowed accepts. Finally it records whether both a context and a real category list
 * backed the result.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem
import tv.q.player.data.repo.looksAdult

/**
 * Pure filter for the TV multi-stream picker's initial VOD grid: keeps the
 * [MultiView.vodAllowed] rule (a set parental PIN keeps DATA-hidden +
 * "Adult"/"18+"-folder titles out) over [kind]. A null category list fails
 * CLOSED to no known adult folders and is NOT flagged defaulted.
 */
internal class VodItemFilter(
    private val kind: MediaKind,
    private val category: String,
) {
    suspend operator fun invoke(
        e: List<VodItem>,
        ctx: MultiContext?,
        categoriesOfKind: List<Category>?,
    ): MultiPickerVod {
        // A null category list gives an empty set, so vodAllowed is passed no adult folder ids.
        // The HashSet keeps each id lookup constant time.
        val adultIds = (categoriesOfKind ?: emptyList()).filter { looksAdult(it.name, null) }.map { it.id }.toHashSet()
        // Authoritative solely when a context exists and the category lookup
        // actually produced a list.
        return MultiPickerVod(
            kind, category, e.filter { v -> ctx != null && v.kind == kind && MultiView.vodAllowed(v, ctx.playlistId, ctx.hidden, adultIds, ctx.pinOn) },
            ctx != null && categoriesOfKind != null,
        )
    }
}
