package tv.q.player.ui.vod

import androidx.activity.compose.setContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.q.player.demo.DemoCatalog

/** J52 in a JVM of its own: a second grid page in one JVM does not get past loading. */
class VodCategoryMoveScreenTest : VodGridPage() {
    @Test
    fun movingACategoryDownSavesTheManualOrder() {
        val more = DemoCatalog.build().categories.first { it.kind == "MOVIE" }.copy(id = "demo-cat-more", remoteId = "more", name = "More films", sortOrder = 1)
        runBlocking { db.catalogDao().upsertCategories(listOf(more)) }
        activity.setContent { MoviesScreen(onHub = {}, onOpenFilm = {}, model = vm) }
        settle { vm.categories.value.size == 2 }
        pause()
        val rail = vm.categories.value.map { it.id }
        // Rail: All, Favourites, History, then the two; Move is first on the category's menu.
        press(down, down, down, menu, ok, down, ok)
        val key = runBlocking { VodFilterActions(repo, settings).current("MOVIE")!!.key() }
        val stored = { field: String -> runBlocking { settings.vodCategoryPreference(key, field).first() } }
        settle { stored("mode") == "manual" }
        assertEquals("manual", stored("mode"))
        assertEquals(rail.reversed(), VodCategoryFilters.decode(stored("manual")))
    }
}
