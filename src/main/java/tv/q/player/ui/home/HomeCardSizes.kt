/*
 * Poster cards are narrower than landscape cards and sit in taller rows.
 */
package tv.q.player.ui.home

/* Card widths and row heights shared by the home rows. */
internal object HomeCardSizes {
    const val posterWidthDp = 96
    const val landscapeWidthDp = 178
    const val posterRowHeightDp = 210
    const val landscapeRowHeightDp = 166
}
