/*
 * Bundles everything the player screen shows into one immutable value: the current channel and its
 * programme info, playback and error status, track choices, technical labels and the neighbouring
 * channels.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.AspectMode
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.ui.nav.PlayArgs

/**
 * Every property has a default, so PlayerUi() is a valid starting state; as a data class it is
 * changed through copy, and the nullable fields start as null.
 */
data class PlayerUi(
    val title: String = "",
    val logo: String? = null,
    val live: Boolean = true,
    val nowNext: NowNext = NowNext(null, null),
    val error: String? = null,
    val aspect: AspectMode = AspectMode.FIT,
    val paused: Boolean = false,
    val position: Long = 0,
    val duration: Long = 0,
    val sleepLeftSec: Int? = null,
    val audio: List<TrackChoice> = emptyList(),
    val text: List<TrackChoice> = emptyList(),
    val channel: Channel? = null,
    val neighbors: List<Channel> = emptyList(),
    val nowById: Map<String, NowNext> = emptyMap(),
    val subtitleHint: String? = null,
    val videoLabel: String? = null,
    val audioLabel: String? = null,
    val fpsLabel: String? = null,
    val tracksOwner: PlayerTrackOwner? = null,
    val tracksReady: Boolean = false,
    val nextUp: NextUp? = null,
    /** A notice for the user, e.g. why an item did not play. */
    val message: String? = null,
    val hasCaptionTrack: Boolean = false,
    val multiPrompt: String? = null,
    val personalGuideName: String? = null,
    val sportsHeader: String? = null,
    /** When the sleep timer ends; null while no timer runs. */
    val sleepEnd: Long? = null,
    val sleepFinished: Boolean = false,
    /** A personal guide's channels as play requests, and the selected one. */
    val items: List<PlayArgs> = emptyList(),
    val index: Int = 0,
)
