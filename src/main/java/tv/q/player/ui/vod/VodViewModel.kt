/*
 * Holds the state for the video-on-demand browse screen. A kind string and an optional category id
 * sit in two state flows and decide which titles and genre chips the repository streams. Changing
 * either flow switches the upstream query. The results are shared as state flows that stop
 * collecting five seconds after the last subscriber leaves. Detail, episode, favourite, progress
 * and search calls go straight to the repository as suspend functions.
 */
package tv.q.player.ui.vod

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import tv.q.player.data.model.Category
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem
import tv.q.player.data.repo.QRepository

class VodViewModel(private val repo: QRepository) : ViewModel() {
    val browseOrder = VodBrowseOrder()
    /**
     * Holds the kind as text; searchPlaylist compares it with MediaKind names, so it must use the
     * same spellings, as "MOVIE" does.
     */
    private val kind       = MutableStateFlow("MOVIE")
    private val categoryId = MutableStateFlow<String?>(null)

    /** The grid for the current kind and category, up to 50 000 titles;
     *  the snapshots are processed off the main dispatcher via [browseOnWorker]. */
    val items: StateFlow<List<VodItem>> =
        kind.flatMapLatest { k ->
            categoryId.flatMapLatest { c -> repo.observeVod(k, c, limit = 50_000) }
        }.browseOnWorker().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The genre chips. */
    val categories: StateFlow<List<Category>> =
        kind.flatMapLatest { k -> repo.observeVisibleVodCategories(k) }
            .onEach { repo.vodCategories.value = it }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun bind(kindName: String) {
        // The category is cleared only when the kind really changes. Calling bind("MOVIE") again
        // keeps a chosen genre, while binding another kind resets it to null, which means all
        // categories.
        if (kind.value != kindName) { kind.value = kindName; categoryId.value = null }
    }
    fun selectCategory(id: String?) { categoryId.value = id }
    /**
     * This is the same flow object as categoryId, so writing to it also re-queries items.
     */
    val selectedCategory: MutableStateFlow<String?> = categoryId

    /** Refreshed details from the repository, falling back to the stored item. */
    suspend fun detail(id: String): VodItem? =
        repo.refreshVodInfo(id) ?: repo.vodById(id)

    suspend fun episodes(id: String): List<Episode> = repo.episodes(id)

    /** Stored detail read without a refresh; [detail] does the refresh. */
    suspend fun cachedDetail(id: String): VodItem? = repo.vodById(id)
    fun movieRecommendations(current: VodItem): Flow<List<VodItem>> {
        // A movie with no category gives a single empty list without querying.
        val category = MovieDetailPolicy.category(current) ?: return flowOf(emptyList())
        // At most 48 candidates are read, and the mapping into recommendations runs on
        // Dispatchers.Default for each new snapshot.
        return repo.observeVod("MOVIE", category, limit = 48)
            .map { MovieDetailPolicy.recommendations(current, it) }
            .flowOn(Dispatchers.Default)
    }
    suspend fun cachedEpisodes(id: String): List<Episode> = repo.cachedEpisodes(id)
    suspend fun setFav(id: String, kind: MediaKind, wanted: Boolean): Boolean = repo.setFavourite(id, kind, wanted)
    suspend fun isFav(id: String): Boolean = repo.isFavourite(id)
    /** Flips [item]'s favourite flag (My List) and returns the flag now stored. */
    suspend fun toggleFavorite(item: VodItem): Boolean = setFav(item.id, item.kind, !isFav(item.id))
    suspend fun progress(id: String): ContinueItem? = repo.progressOf(id)
    suspend fun progressFor(ids: List<String>): List<ContinueItem> = repo.progressFor(ids)
    val currentKind: String get() = kind.value

    // Favourites shelf + Now/Next badges.
    val favouriteIds: StateFlow<List<String>> =
        repo.favourites.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Passed through as it is, with no stateIn sharing of its own.
     */
    val nowById: StateFlow<Map<String, NowNext>> = repo.cachedNowNext
    /** Watch state keyed by item id. */
    val watchById: StateFlow<Map<String, ContinueItem>> =
        repo.watchById.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Searches the stored titles of the current kind first, then falls back
     *  to the full search filtered to that kind. */
    suspend fun searchPlaylist(query: String): List<VodItem> {
        val local = repo.searchVodKind(currentKind, query, 120)
        // The full search runs only when the local search, capped at 120 results, finds nothing.
        if (local.isNotEmpty()) return local
        return repo.search(query).vod.filter { it.kind.name == currentKind }
    }
}
