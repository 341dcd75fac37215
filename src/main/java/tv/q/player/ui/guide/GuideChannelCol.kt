/*
 * Fixed dp geometry for the guide's channel and category columns, plus the channel number label.
 */
package tv.q.player.ui.guide

/**
 * Guide 固定频道列几何（dp）——单源。
 */
object GuideChannelCol {
    const val WidthDp = 256
    const val LogoDp = 32
    /** 台号槽宽。 */
    const val NumberWidthDp = 32
    /** 频道名最多行数。 */
    const val NameMaxLines = 2
    /** 分类列宽。 */
    const val CategoryRailWidthDp = 188

    /** 台号的展示文本。 */
    fun numberLabel(number: Int): String = number.toString()
}
