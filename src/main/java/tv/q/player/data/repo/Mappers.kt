/*
 * Converts stored rows into domain models, field for field. The stored text columns for type and
 * kind are turned into enum constants; a value that matches no constant name falls back to a fixed
 * default instead of throwing. Zap entries become channels and use the matching catalogue row when
 * it belongs to them. A separate keyword check flags adult groups and channel names.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.EpgEntity
import tv.q.player.data.local.EpisodeEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.ProgressEntity
import tv.q.player.data.local.VodEntity
import tv.q.player.data.local.ZapEntity
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.PlaylistType
import tv.q.player.data.model.Programme
import tv.q.player.data.model.VodItem

// --- Row → domain mappers ---------------------------------------------

fun PlaylistEntity.toModel() = Playlist(
    id = id, name = name,
    type = runCatching { PlaylistType.valueOf(type) }.getOrDefault(PlaylistType.M3U),
    server = server, username = username, password = password,
    m3uUrl = m3uUrl, userAgent = userAgent, epgUrl = epgUrl,
    isActive = isActive, lastRefreshedAt = lastRefreshedAt,
    expiresAtMs = expiresAtMs, maxConnections = maxConnections,
)

/**
 * `valueOf` is case-sensitive, so a stored kind such as "live" or an empty string throws;
 * `runCatching` turns that into `LIVE`.
 */
fun CategoryEntity.toModel() = Category(
    id = id, playlistId = playlistId, remoteId = remoteId, name = name,
    kind = runCatching { MediaKind.valueOf(kind) }.getOrDefault(MediaKind.LIVE),
    sortOrder = sortOrder,
)

/**
 * Copies every column across unchanged; no parsing or defaults are needed here.
 */
fun ChannelEntity.toModel() = Channel(
    id = id, playlistId = playlistId, remoteId = remoteId,
    name = name, logo = logo, groupTitle = groupTitle, categoryId = categoryId,
    streamUrl = streamUrl, tvgId = tvgId, catchupType = catchupType, catchupDays = catchupDays,
    catchupSource = catchupSource, tvArchive = tvArchive,
    tvArchiveDuration = tvArchiveDuration, isAdult = isAdult, number = number,
)

// A zap entry carries its own stream URL + identity, so it converts even when the
// channel is no longer in the (hidden / removed) live catalogue. A matching catalogue
// row is used as-is when present.
fun ZapEntity.toChannel(catalogue: ChannelEntity?) =
    catalogue?.takeIf { it.id == itemId && it.playlistId == playlistId }?.toModel() ?: Channel(
    id = itemId, playlistId = playlistId, remoteId = itemId,
    name = name, logo = logo, categoryId = categoryId,
    streamUrl = streamUrl,
)

/**
 * An unknown kind falls back to `MOVIE`, not `LIVE`.
 */
fun VodEntity.toModel() = VodItem(
    id = id, playlistId = playlistId, remoteId = remoteId, name = name,
    poster = poster, backdrop = backdrop, plot = plot, year = year, rating = rating,
    duration = duration, genre = genre, categoryId = categoryId,
    streamUrl = streamUrl, extension = extension,
    kind = runCatching { MediaKind.valueOf(kind) }.getOrDefault(MediaKind.MOVIE),
    youtubeTrailer = youtubeTrailer, addedAt = addedAt,
)

/**
 * The stored `name` becomes the episode `title`.
 */
fun EpisodeEntity.toModel() = Episode(
    id = id, seriesId = seriesId, playlistId = playlistId, remoteId = remoteId,
    season = season, episodeNum = episodeNum, name = name,
    plot = plot, still = still, duration = duration, streamUrl = streamUrl,
)

/**
 * Both the tvg id and the resolved channel id are kept, so either can be used to join programmes
 * to channels.
 */
fun EpgEntity.toModel() = Programme(
    id = id, channelTvgId = channelTvgId, channelId = channelId, playlistId = playlistId,
    title = title, description = description, startMs = startMs, endMs = endMs,
)

/**
 * An unrecognised kind falls back to `MOVIE`, so a progress row always maps to a `ContinueItem`.
 */
fun ProgressEntity.toModel() = ContinueItem(
    itemId = id,
    kind = runCatching { MediaKind.valueOf(kind) }.getOrDefault(MediaKind.MOVIE),
    title = title, artwork = artwork, streamUrl = streamUrl,
    positionMs = positionMs, durationMs = durationMs, updatedAt = updatedAt,
)

// --- Adult-content detector -------------------------------------------

private val ADULT = listOf("adult", "xxx", "porn", "18+", "18 +", "erotica")
/**
 * This is a plain substring test, not a whole-word test: group "XXX Movies" lowercases to contain
 * "xxx" and returns true. If both group and name are null, the text is a single space and nothing
 * matches.
 */
fun looksAdult(group: String?, name: String?): Boolean {
    // The space keeps the end of the group and the start of the name from joining into a keyword,
    // except for keywords that themselves contain a space, such as "18 +".
    val hay = ((group.orEmpty() + " " + name.orEmpty())).lowercase()
    return ADULT.any { it in hay }
}

/** The same test called on the group: `group.looksAdult(name)`. */
@JvmName("looksAdultGroup")
fun String?.looksAdult(name: String?): Boolean = looksAdult(this, name)
