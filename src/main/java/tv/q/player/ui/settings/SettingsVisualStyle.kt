/*
 * Groups text sizes and layout sizes for the Settings shell: names ending in Sp are text sizes and
 * names ending in Dp are lengths.
 */
package tv.q.player.ui.settings

/**
 * Named visual constants for the Settings section shell.
 */
internal object SettingsVisualStyle {
    const val TitleSp = 18
    const val NavigationWidthDp = 236
    const val ContentPanelRadiusDp = 16
    const val NavLabelSp = 13
    const val RowSubtitleSp = 11
    const val RowHeightDp = 52
    const val NavItemHeightDp = 40
    const val RowTitleSp = 14
    const val DescriptionSp = 12
}
