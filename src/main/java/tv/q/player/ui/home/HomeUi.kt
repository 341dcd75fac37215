/*
 * Holds the immutable state the home screen renders: a readiness flag, the playlist's identity,
 * the hero section, rails of continue-watching, live, favourite and VOD items, and optional banner
 * and expiry text. Every field has a default, so HomeUi() is the empty, not-ready state.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.Channel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem

/**
 * liveNow pairs each channel with its NowNext, whereas favourites keep theirs separately in
 * favouriteNowById, keyed by string.
 */
data class HomeUi(
    val ready: Boolean = false,
    val isDemo: Boolean = false,
    val playlistName: String = "Q",
    val hero: HeroState = HeroState(),
    val continueWatching: List<ContinueItem> = emptyList(),
    val continueArtworkFallbacks: Map<String, List<String>> = emptyMap(),
    val liveNow: List<Pair<Channel, NowNext>> = emptyList(),
    val favourites: List<Channel> = emptyList(),
    val favouriteNowById: Map<String, NowNext> = emptyMap(),
    val favouriteMovies: List<VodItem> = emptyList(),
    val favouriteSeries: List<VodItem> = emptyList(),
    val movies: List<VodItem> = emptyList(),
    val series: List<VodItem> = emptyList(),
    val movieRailTitle: String = "Movies",
    val seriesRailTitle: String = "Series",
    val epgBanner: String? = null,
    val expiryLabel: String? = null,
    val playlistLines: Int = 1,
)
