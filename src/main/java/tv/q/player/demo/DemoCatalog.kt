/*
 * Builds a fixed demo catalogue in memory and returns it as one bundle of database entities: a
 * playlist, categories, live channels, movies, series with their episodes, and a programme guide.
 * Every entity shares the same playlist id. The category, channel, VOD and episode ids are all
 * built from short keys with fixed prefixes, so channels and VOD items find their categories, and
 * episodes find their series, by matching those strings. Only the guide depends on the clock: its
 * timings and ids are derived from the time passed in.
 */
package tv.q.player.demo

import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.EpgEntity
import tv.q.player.data.local.EpisodeEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.VodEntity
import java.util.UUID

/**
 * A small built-in catalogue. All media comes from Google's public sample
 * bucket and the public Mux and Apple test streams.
 *
 * Generates:
 *  - 1 demo playlist (source kind = DEMO)
 *  - 7 live channels in 4 live categories
 *  - 4 movies and 2 series, with their episodes
 *  - a rolling EPG for the channels
 */
object DemoCatalog {

    /**
     * Every entity built here carries this value as its playlistId, and it is also the demo
     * playlist's own id.
     */
    const val PLAYLIST_ID = "demo"

    /**
     * seriesEpisodes has a default, so callers that omit it get an empty list; build always passes
     * the episodes positionally.
     */
    data class Packed(
        val playlist: PlaylistEntity,
        val categories: List<CategoryEntity>,
        val channels: List<ChannelEntity>,
        val vod: List<VodEntity>,
        val seriesEpisodes: List<EpisodeEntity> = emptyList(),
        val epg: List<EpgEntity>,
    )

    /**
     * Passing a fixed now gives the same output every time, including the guide ids; the default
     * makes the guide roll with the current time.
     */
    fun build(now: Long = System.currentTimeMillis()): Packed {
        /**
         * lastRefreshedAt is stamped with the same now that anchors the guide below.
         */
        val playlist = PlaylistEntity(
            id = PLAYLIST_ID,
            name = "Q Demo",
            type = "DEMO",
            null, null, null, null, null, null,
            isActive = true,
            lastRefreshedAt = now,
            0L,
        )

        /**
         * Live categories take sort orders 0 to 3; the MOVIE and SERIES categories each start
         * again at 0, since each is alone in its kind.
         */
        val cats = listOf(
            cat("featured", "Featured", 0),
            cat("films", "Films", 1),
            cat("docs", "Documentaries", 2),
            cat("lab", "Lab", 3),
            cat("open-films", "Open films", 0, kind = "MOVIE"),
            cat("open-shows", "Open shows", 0, kind = "SERIES"),
        )

        val bbb = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4"
        val sintel = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/Sintel.mp4"
        val tos = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/TearsOfSteel.mp4"
        val elephants = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ElephantsDream.mp4"
        val joyrides = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerJoyrides.mp4"
        val live = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"   // Mux public test stream (HLS)
        val live2 = "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_fmp4/master.m3u8"  // Apple BipBop sample stream (HLS)

        /**
         * Each group key must match a cat id: "featured" becomes categoryId "demo-cat-featured"
         * and display group "Featured".
         */
        val channels = listOf(
            ch("bbb", "Northern Light", bbb, "featured", "nl.lumen", 1,
                logo = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/BigBuckBunny.jpg"),
            ch("sintel", "Glass Harbour", sintel, "films", "gh.lumen", 2,
                logo = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/Sintel.jpg"),
            ch("tos", "Steelworks", tos, "docs", "sw.q", 3,
                logo = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/TearsOfSteel.jpg"),
            ch("elephants", "After Hours", elephants, "films", "ah.q", 4,
                logo = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/ElephantsDream.jpg"),
            ch("mux", "Signal One", live, "lab", "s1.q", 5, logo = null),
            ch("bipbop", "BipBop Lab", live2, "lab", "bb.q", 6, logo = null),
            ch("forbigger", "For Bigger Joyrides", joyrides, "featured", "fj.q", 7,
                logo = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/ForBiggerJoyrides.jpg"),
        )

        /**
         * The first three calls rely on vod's defaults, giving type MOVIE in
         * "demo-cat-open-films"; the fourth passes those same values explicitly, and the series
         * entries go to "demo-cat-open-shows".
         */
        val vod = listOf(
            vod("v-bbb", "Big Buck Bunny", bbb, "2008", "Animation · CC",
                "A giant rabbit and his woodland neighbours.",
                poster = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/BigBuckBunny.jpg"),
            vod("v-sintel", "Sintel", sintel, "2010", "Fantasy · CC",
                "A lone wanderer hunts a dragon across a frozen world.",
                poster = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/Sintel.jpg"),
            vod("v-tos", "Tears of Steel", tos, "2012", "Sci-fi · CC",
                "Amsterdam, robots, and a last stand.",
                poster = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/TearsOfSteel.jpg"),
            vod("v-elephants", "Elephants Dream", elephants, "2006", "Experimental · CC",
                "The first open movie, strange and mechanical.",
                poster = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/ElephantsDream.jpg",
                type = "MOVIE", categoryId = "demo-cat-open-films"),
            series(
                "woodland", "Woodland",
                poster = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/BigBuckBunny.jpg",
                plot = "A short open-film series. Three woodland and city films.",
            ),
            series(
                "steel-hour", "Steel Hour",
                poster = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/TearsOfSteel.jpg",
                plot = "Two open films, kept as a series so the rail is not empty.",
            ),
        )
        /**
         * The first argument must match a series key above, because episode turns "woodland" into
         * seriesId "demo-vod-woodland", which is that series' VodEntity id.
         */
        val episodes = listOf(
            episode("woodland", 1, 1, "Big Buck Bunny", bbb, "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/BigBuckBunny.jpg"),
            episode("woodland", 1, 2, "Sintel", sintel, "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/Sintel.jpg"),
            episode("woodland", 1, 3, "Elephants Dream", elephants, "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/ElephantsDream.jpg"),
            episode("steel-hour", 1, 1, "Tears of Steel", tos, "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/TearsOfSteel.jpg"),
            episode("steel-hour", 1, 2, "For Bigger Joyrides", joyrides, "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images/ForBiggerJoyrides.jpg"),
        )

        // Rolling EPG: each channel gets 16 back-to-back 45-minute programmes,
        // starting four slots in the past and staggered by 7 minutes per channel.
        val progs = listOf(
            "Northern Light" to "A winter city after midnight.",
            "Harbour Watch" to "Tide tables and quiet radio.",
            "Glass Hour" to "Slow television from the observatory.",
            "Cold Current" to "North Atlantic weather desk.",
            "After Image" to "Archive cuts, restored.",
            "Quiet Frequency" to "Instrumental hour.",
            "First Light" to "Dawn from the roof garden.",
            "The Long Room" to "Conversations without an audience.",
        )
        /**
         * One slot is 2,700,000 ms, so the 16 slots span 12 hours: 3 hours before now and 9 hours
         * after, plus the channel's stagger.
         */
        val slot = 45 * 60_000L
        val epg = buildList {
            channels.forEachIndexed { i, c ->
                var t0 = now - 4 * slot
                for (n in 0 until 16) {
                    // Worked example: for channel index 2 and n = 0, the start is 840,000 + (now -
                    // 10,800,000), which is now - 9,960,000. Each channel index shifts its
                    // schedule 7 minutes (420 s) later than the previous one.
                    val ps = i * 420 * 1000L + (n * slot + t0)
                    // Titles rotate through the eight programmes with a per-channel offset of 3.
                    // For example, channel 0 at n = 0 gets entry 0, "Northern Light", and channel
                    // 1 at n = 6 gets (3 + 6) % 8 = 1, "Harbour Watch".
                    val (pt, pd) = progs[(i * 3 + n) % progs.size]
                    // A name-based UUID built from the channel id and start time is deterministic,
                    // so a rebuild with the same now reproduces the same guide ids. A different
                    // now changes the start times and therefore the ids.
                    val id = UUID.nameUUIDFromBytes(
                        ("${c.id}|$ps".toByteArray())
                    ).toString()
                    // channelTvgId falls back to the channel id only when tvgId is null; every ch
                    // call here passes a tvg value.
                    add(
                        EpgEntity(
                            id = id,
                            channelTvgId = c.tvgId ?: c.id,
                            channelId = c.id,
                            playlistId = PLAYLIST_ID,
                            title = pt,
                            description = pd,
                            startMs = ps,
                            endMs = ps + slot,
                        )
                    )
                }
            }
        }

        /**
         * The episodes go into the seriesEpisodes position, between vod and epg.
         */
        return Packed(playlist, cats, channels, vod, episodes, epg)
    }

    /**
     * The stored id gains the "demo-cat-" prefix, and the bare key is kept as remoteId. kind
     * defaults to LIVE, so only the two VOD categories pass it.
     */
    private fun cat(id: String, name: String, order: Int, kind: String = "LIVE") = CategoryEntity(
        id = "demo-cat-$id",
        playlistId = PLAYLIST_ID,
        remoteId = id,
        name = name,
        kind = kind,
        sortOrder = order,
    )

    /**
     * The channel's group key feeds both categoryId, with the prefix added, and groupTitle, with its
     * first letter capitalised; logo is optional and stays null for the two stream-only channels.
     */
    private fun ch(
        id: String, name: String, url: String, group: String,
        tvg: String, number: Int, logo: String? = null,
    ) = ChannelEntity(
        id = "demo-ch-$id", playlistId = PLAYLIST_ID, remoteId = id,
        name = name, logo = logo, groupTitle = group.replaceFirstChar { it.uppercase() },
        categoryId = "demo-cat-$group", streamUrl = url,
        tvgId = tvg, null, 0, null, false, 0, false,
        number = number,
    )

    /**
     * Poster doubles as the backdrop, and the container is always "mp4". The id becomes
     * "demo-vod-" plus the key, so "bbb" yields "demo-vod-bbb".
     */
    private fun vod(
        id: String, name: String, url: String, year: String, genre: String, plot: String,
        poster: String? = null, type: String = "MOVIE", categoryId: String = "demo-cat-open-films",
    ) = VodEntity(
        id = "demo-vod-$id", playlistId = PLAYLIST_ID, remoteId = id,
        name = name, poster = poster, backdrop = poster, plot = plot,
        year = year, rating = "PG", null, genre = genre, categoryId = categoryId,
        streamUrl = url, extension = "mp4", kind = type,
    )

    /**
     * Series entries share the VodEntity shape with movies but carry type SERIES, no container
     * extension, and a fixed year, genre and category. Their playable files live in the matching
     * EpisodeEntity rows.
     */
    private fun series(
        id: String, name: String, poster: String, plot: String,
    ) = VodEntity(
        id = "demo-vod-$id", playlistId = PLAYLIST_ID, remoteId = id,
        name = name, poster = poster, backdrop = poster, plot = plot,
        year = "2008", rating = "PG", null, genre = "Open films", categoryId = "demo-cat-open-shows",
        streamUrl = "", extension = null, kind = "SERIES",
    )

    /**
     * The id includes season and episode, for example "demo-ep-woodland-1-2", while remoteId
     * holds only the series key and episode number, "woodland-2".
     */
    private fun episode(
        seriesId: String, season: Int, episode: Int, name: String, url: String, poster: String,
    ) = EpisodeEntity(
        id = "demo-ep-$seriesId-$season-$episode",
        seriesId = "demo-vod-$seriesId",
        playlistId = PLAYLIST_ID,
        remoteId = "$seriesId-$episode",
        season = season,
        episodeNum = episode,
        name = name,
        duration = null,
        still = poster,
        plot = null,
        streamUrl = url,
    )
}
