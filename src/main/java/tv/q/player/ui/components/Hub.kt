/*
 * Declares the hubs and, in bar, the order their tabs appear.
 */
package tv.q.player.ui.components

enum class Hub {
    Home, Live, Guide, Movies, Series, MyList, Recordings, Search, Refresh, Settings, ExitApp,
    ;

    companion object {
        /**
         * This differs from declaration order (MyList comes second), and DeskHubRow's focus
         * indexing follows this list.
         */
        val bar: List<Hub> = listOf(
            Home, MyList, Live, Guide, Movies, Series, Recordings, Search, Refresh, Settings, ExitApp,
        )
    }
}
