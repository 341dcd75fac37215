/*
 * Holds the state of a live-TV screen as StateFlows: categories, pins, settings and the channel
 * list of the selected category. Each upstream stays active for five seconds after the last
 * subscriber leaves. The selected category lives in filter, and changing it through setFilter
 * swaps the channel observer. Every new channel list triggers a now/next merge and load for the
 * current category. On creation the stored category is restored before memoryReady turns true.
 */
package tv.q.player.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.nav.LiveMemory

/**
 * The opt-in is required because flatMapLatest is an experimental coroutines API.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LiveViewModel(
    private val repo: QRepository,
    private val settings: SettingsStore
) : ViewModel() {

    /**
     * This is the selected category id. It stays "ALL" until a stored category is restored, and
     * every write re-runs the channels flow.
     */
    val filter = MutableStateFlow("ALL")

    /** Set by setFilter: a category chosen before the stored one is read (an entry point's) wins. */
    private var chosen = false

    /** Visible live categories, observed from the repository. */
    val cats = repo.visibleLiveCategories.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    /** Ids of the pinned categories. */
    val pinnedIds = repo.pinnedCategoryIds.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptySet()
    )

    /** Parental gate status. */
    val pinOn = settings.parentalEnabled.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        false
    )

    /** Persisted last-played channel id. */
    val lastPlayed = settings.lastPlayedChannel.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        ""
    )

    /** Persisted per-category channel memory, read through [LiveMemory]. */
    val lastCatMap = settings.lastChannelByCategory.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        ""
    )

    /**
     * Set true once the persisted category has been read and, if present,
     * applied to [filter].
     */
    val memoryReady = MutableStateFlow(false)

    /** The user's category sort; defaults to "playlist". */
    val sort = settings.categorySort.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        "playlist"
    )

    /** The active playlist. */
    val activePlaylist = repo.activePlaylist.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null
    )

    /**
     * Channels for the current category, re-observed whenever [filter]
     * changes; a category change cancels the previous observer.
     */
    val channels = filter
        .flatMapLatest { catId ->
            repo.observeLiveChannels(catId)
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList()
        )

    /** Ids of the live categories in use; empty if loading them fails. */
    val usedIds = MutableStateFlow<List<String>>(emptyList())

    /** Cached now/next entries from the repository. */
    val nowById = repo.cachedNowNext

    /** EPG status reported by the repository. */
    val epgStatus = repo.epgStatus

    init {
        // Restore the last selected category; keep ALL if nothing was stored
        // or reading it fails.
        viewModelScope.launch {
            // A failed read and a missing value both yield "", so a blank or whitespace-only
            // stored category leaves filter unchanged, and so does a category already set.
            val restored = runCatching { settings.lastLiveCategory() }.getOrDefault("")
            if (restored.isNotBlank() && !chosen) filter.value = restored
            // This is set even when nothing was restored or the read failed, so anything waiting
            // on it is not left waiting.
            memoryReady.value = true
        }
        // Load the used live category ids, falling back to an empty list.
        viewModelScope.launch {
            usedIds.value = runCatching { repo.usedLiveCategoryIds() }.getOrElse { emptyList() }
        }
        // For every channel list, merge any cached now/next of the current
        // category, then make sure that category's now/next is loaded.
        viewModelScope.launch {
            // A block still suspended when a newer list arrives is cancelled, so work for a stale
            // list does not run to completion.
            channels.collectLatest { chs ->
                val catId = filter.value
                // The category is read from filter at this moment rather than derived from chs, so
                // it may already name a newer category than the one the list came from.
                repo.peekCategoryNowNext(catId)?.let { repo.mergeNowNext(it) }
                // Empty lists skip the load, for example while the initial emptyList from stateIn
                // is still the value.
                if (chs.isNotEmpty()) repo.ensureNowNextCategory(catId, chs)
            }
        }
    }

    fun setFilter(id: String) { chosen = true; filter.value = id }

    fun rememberChannel(ch: Channel) {
        viewModelScope.launch {
            // The channel is stored under its playlist and the category selected now. Any failure
            // is absorbed by runCatching, so the caller gets no signal.
            runCatching { settings.rememberLivePosition(ch.playlistId, filter.value, ch.id) }
        }
    }

    /** The channel remembered as last-played in [catId], or "" when none. */
    fun lastInCategory(catId: String): String =
        LiveMemory.channelInCategory(lastCatMap.value, catId) ?: ""

    fun setSort(sort: String) {
        // The new value reaches sort only after the settings store emits it, not at once.
        viewModelScope.launch { settings.setCategorySort(sort) }
    }

    // Favourites for live channels.
    suspend fun isFav(id: String) = repo.isFavourite(id)
    /**
     * This returns the repository's result for the change and always tags the entry as live media.
     */
    suspend fun setFav(id: String, wanted: Boolean): Boolean =
        repo.setFavourite(id, MediaKind.LIVE, wanted)
}
