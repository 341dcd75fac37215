package tv.q.player.ui.guide

/**
 * The guide's type scale. Sizes are in `sp`.
 */
object GuideTypography {
    /** Channel title size. */
    const val ChannelTitleSp = 13

    /** Small line under a channel title. */
    const val ChannelMetaSp = 11

    /** Channel number badge. */
    const val ChannelNumberSp = 9

    /** Programme title size. */
    const val ProgrammeTitleSp = 13

    /** Time/status line under a programme title. */
    const val ProgrammeMetaSp = 10

    /** Font family name. */
    const val FamilyName = "Outfit"
}
