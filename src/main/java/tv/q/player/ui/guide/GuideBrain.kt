/*
 * Computes where the Live TV guide lands: which pane, which category row, which content row, and
 * whether the category must first be switched to ALL. hub targets the category pane and player the
 * content pane; both point the category row at ALL and return a stateless Land value.
 */
package tv.q.player.ui.guide

import tv.q.player.ui.nav.NavPane

/**
 * Live TV 的 Landing brain——从哪个大类、光标落在哪一行。
 * 只读 catIds / watchingId。
 */
object GuideBrain {
    const val ALL = "ALL"

    /**
     * indexOf gives -1 when ALL is absent, so ["A","B"] and an empty list both give 0, while
     * ["X","ALL"] gives 1.
     */
    fun allIndex(catIds: List<String>): Int = catIds.indexOf(ALL).takeIf { it >= 0 } ?: 0

    fun watchingIndex(visibleIds: List<String>, watchingId: String?): Int {
        // A null or blank watchingId returns row 0 before any lookup.
        val want = watchingId?.takeIf { it.isNotBlank() } ?: return 0
        val i = visibleIds.indexOf(want)
        return if (i >= 0) i else 0
    }

    /**
     * 大厅回看（fromHub）：落在分类列。categoryId == ALL 且有分类时即完成；
     * 其余需要先切到 ALL。
     */
    fun hub(catIds: List<String>, catId: String): Land {
        val allIdx = allIndex(catIds)
        val isALL = catId == ALL
        return Land(
            pane = NavPane.Categories,
            categoryIndex = allIdx,
            itemIndex = 0,
            needAll = !isALL,
            done = isALL && catIds.isNotEmpty(),
        )
    }

    /**
     * 播放器回看（!fromHub）：落在内容列。
     * itemIndex 寻址正在看的可见行，找不到时为 0。
     */
    fun player(catIds: List<String>, visibleIds: List<String>, catId: String, watchingId: String?): Land {
        val allIdx = allIndex(catIds)
        val isALL = catId == ALL
        // Unlike hub, done here also needs at least one visible row.
        return Land(
            pane = NavPane.Content,
            categoryIndex = allIdx,
            itemIndex = watchingIndex(visibleIds, watchingId),
            needAll = !isALL,
            done = isALL && catIds.isNotEmpty() && visibleIds.isNotEmpty(),
        )
    }

    data class Land(
        val pane: NavPane,
        val categoryIndex: Int,
        val itemIndex: Int,
        val needAll: Boolean,
        val done: Boolean,
    )
}
