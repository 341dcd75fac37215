/*
 * Reorders only the provider categories in a category id list, leaving the reserved ids and their
 * FAVCAT:/LIST: forms in their original slots. order picks a matching preview, a saved manual
 * order or the incoming order, then writes it back into the provider slots.
 */
package tv.q.player.ui.guide

object GuideCategoryOrder {

    fun providers(ids: List<String>): List<String> = ids.filter {
        it.isNotBlank() && it !in setOf("ALL", "FAV", "FAVCAT", "LIST") &&
            !it.startsWith("FAVCAT:") && !it.startsWith("LIST:")
    }

    fun order(
        ids: List<String>,
        saved: List<String>,
        manual: Boolean,
        preview: List<String>? = null,
    ): List<String> {
        val providers = providers(ids)
        val ordered = when {
            // The preview is used only when it has the same size and the same members as
            // providers.
            preview != null && preview.size == providers.size &&
                preview.toSet() == providers.toSet() -> preview
            manual -> {
                // Saved ids lead and new providers follow, e.g. providers [A,B,C] with saved
                // [C,X,C] gives kept [C] and order [C,A,B].
                val kept = saved.distinct().filter { it in providers }
                kept + providers.filter { it !in kept }
            }
            else -> providers
        }
        val orderedIt = ordered.iterator()
        val providerSet = providers.toSet()
        // ids [ALL,A,FAV,B] with ordered [B,A] gives [ALL,B,FAV,A].
        return ids.map { if (it in providerSet) orderedIt.next() else it }
    }

    fun sameTarget(
        playlist: String,
        profile: String,
        currentPlaylist: String?,
        currentProfile: String?,
    ): Boolean = playlist.isNotBlank() && profile.isNotBlank() &&
        playlist == currentPlaylist && profile == currentProfile
}
