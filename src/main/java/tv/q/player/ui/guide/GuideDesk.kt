/*
 * Holds the guide's landing request as a StateFlow of Ui and replaces the whole value on each
 * entry path: an opened category, BACK inside a category, opening from the hub, or returning from
 * the player. Each replacement raises generation by one, so a consumer can apply each request once
 * through shouldApply. markPlaying records the last played channel and category, which
 * returnedFromPlayer reads to choose a fallback category. The companion holds stateless helpers
 * for the highlighted row, the watching channel and list centering.
 */
package tv.q.player.ui.guide

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.q.player.data.model.Channel
import tv.q.player.ui.nav.ListCenterLock
import tv.q.player.ui.nav.NavPane

/**
 * Guide 的落席——**一套**。
 *   generation：每次落席 +1。
 *   fromHub：true=从大厅进入；false=从 player 或分类列表内回来。
 *   目标 category/channel：大厅回上次大类（默认 "ALL"）；player 回 watching 的大类/watching。
 * 频道与大类全程使用 String id。
 */
class GuideDesk {

    /** @param explicitCategory 本次落座是否显式指定了大类。 */
    data class Ui(
        val generation: Int = 0,
        val fromHub: Boolean = true,
        val categoryId: String = "ALL",
        val channelId: String? = null,
        val pane: NavPane = NavPane.Categories,
        val explicitCategory: Boolean = false,
    )

    /**
     * Only the methods below write it, always as a new Ui whose generation is one above the
     * current value.
     */
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    /** 最近一次播放的频道与大类（由 markPlaying 记下）。 */
    private var playingCategoryId: String? = null
    private var playingChannelId: String? = null

    fun markPlaying(channelId: String, categoryId: String) {
        // A blank channel id leaves both fields untouched; a blank category updates only the
        // channel, so the stored category can belong to an earlier channel.
        val id = channelId.trim()
        if (id.isEmpty()) return
        playingChannelId = id
        if (categoryId.isNotBlank()) playingCategoryId = categoryId
    }

    fun playingCategory(): String? = playingCategoryId?.takeIf { it.isNotBlank() }

    fun playingChannel(): String? = playingChannelId?.takeIf { it.isNotBlank() }

    /** 从 Landing 点了显式大类。 */
    fun openedCategory(categoryId: String) {
        // channelId is cleared so no row is targeted, and the content pane is chosen even though
        // fromHub stays true.
        _ui.value = Ui(
            generation = _ui.value.generation + 1,
            fromHub = true,
            categoryId = categoryId,
            channelId = null,
            pane = NavPane.Content,
            explicitCategory = true,
        )
    }

    /** 在分类列表里按 BACK——回同一分类（空白时沿用当前大类），光标落到调用方给的行。 */
    fun returnedInCategory(categoryId: String, channelId: String?) {
        val cat = categoryId.ifBlank { _ui.value.categoryId }
        // A blank channelId becomes null, which highlightIndex treats as no highlight.
        _ui.value = Ui(
            generation = _ui.value.generation + 1,
            fromHub = false,
            categoryId = cat,
            channelId = channelId?.takeIf { it.isNotBlank() },
            pane = NavPane.Content,
            explicitCategory = true,
        )
    }

    /**
     * 从大厅打开 Guide。
     * 有 [watching] 时按从 player 回来处理；否则落到 [lastCategory]，
     * 其次当前大类，最后 "ALL"。
     */
    fun openedFromHub(watching: Channel?, lastCategory: String? = null) {
        // With a watching channel the hub path defers wholly to returnedFromPlayer, so it lands on
        // the content pane with fromHub false.
        if (watching != null) {
            returnedFromPlayer(watching, lastCategory)
            return
        }
        // E.g. lastCategory null and current category "Sports" gives "Sports".
        val cat = lastCategory?.takeIf { it.isNotBlank() }
            ?: _ui.value.categoryId.takeIf { it.isNotBlank() }
            ?: "ALL"
        // channelId carries over from the previous Ui, so the last targeted row survives a hub
        // entry.
        _ui.value = Ui(
            generation = _ui.value.generation + 1,
            fromHub = true,
            categoryId = cat,
            channelId = _ui.value.channelId,
            pane = NavPane.Categories,
            explicitCategory = false,
        )
    }

    /**
     * 从 Player 回 Guide。
     * [lastCategory]：仅当目标大类为 ALL 时兜底，之后依次回退到最近播放的大类、"ALL"。
     */
    fun returnedFromPlayer(watching: Channel, lastCategory: String? = null) {
        // The playing category is passed only when markPlaying last recorded this same channel.
        val area = GuideWatchLand.target(
            watchingId = watching.id,
            watchingCategoryId = watching.categoryId,
            markedCategoryId = playingCategoryId.takeIf { playingChannelId == watching.id },
            scanCategoryId = null,
        )
        // E.g. target "ALL", lastCategory "ALL" and playingCategoryId "Movies" gives "Movies";
        // with no playing category the result is "ALL".
        val cat = area.categoryId.takeUnless { it == "ALL" }
            ?: lastCategory?.takeIf { it.isNotBlank() && it != "ALL" }
            ?: playingCategoryId
            ?: "ALL"
        _ui.value = Ui(
            generation = _ui.value.generation + 1,
            fromHub = false,
            categoryId = cat,
            channelId = watching.id,
            pane = NavPane.Content,
            explicitCategory = false,
        )
    }

    companion object {

        /**
         * Returns null rather than 0 for a blank or absent id, so callers can tell no highlight
         * from the first row.
         */
        fun highlightIndex(ids: List<String>, channelId: String?): Int? {
            val id = channelId?.takeIf { it.isNotBlank() } ?: return null
            val i = ids.indexOf(id)
            return i.takeIf { it >= 0 }
        }

        /** 正在看的频道：先取与 currentId 相符的 preview，再取 lastLive，都不符时回退 lastLive ?: preview。 */
        fun watchingNow(
            preview: Channel?,
            lastLive: Channel?,
            currentId: String?,
            @Suppress("UNUSED_PARAMETER") active: Boolean,
        ): Channel? {
            // E.g. currentId "b", preview "a" and lastLive "b" returns lastLive; with no usable id
            // any non-null preview wins.
            val id = currentId?.takeIf { it.isNotBlank() }
            if (preview != null) {
                if (id == null || preview.id == id) return preview
            }
            if (lastLive != null) {
                if (id == null || lastLive.id == id) return lastLive
            }
            // Neither matches the id here, so lastLive is preferred over preview.
            return lastLive ?: preview
        }

        fun firstVisibleForCenter(index: Int, visibleCount: Int, count: Int = Int.MAX_VALUE): Int =
            ListCenterLock.firstVisible(index, visibleCount, count)

        /**
         * 落地大类：上报的大类非空白时用它，否则 "ALL"。
         */
        fun landCategory(
            @Suppress("UNUSED_PARAMETER") visibleIds: List<String>,
            @Suppress("UNUSED_PARAMETER") watchingId: String?,
            watchingCat: String?,
        ): String {
            val reported = watchingCat?.takeIf { it.isNotBlank() }
            if (reported != null) return reported
            return "ALL"
        }

        /** 是否必须先把大类切到 ALL 再 anchor（恒为 false）。 */
        fun needsAllCategory(
            @Suppress("UNUSED_PARAMETER") visibleIds: List<String>,
            @Suppress("UNUSED_PARAMETER") watchingId: String?,
        ): Boolean = false

        /** 每个 generation 只应用一次；用户已离开内容列表时不应用。 */
        fun shouldApply(appliedGeneration: Int, generation: Int, userLeftContent: Boolean = false): Boolean =
            !userLeftContent && appliedGeneration != generation

        /** 用户已离开内容列表时不再吸附到正在看的行。 */
        fun shouldSnapToWatching(userLeftContent: Boolean): Boolean = !userLeftContent
    }
}
