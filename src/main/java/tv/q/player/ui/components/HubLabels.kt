/*
 * Maps each hub to its tab text; the exhaustive when makes a new Hub fail to compile until it has
 * a label.
 */
package tv.q.player.ui.components

object HubLabels {
    fun text(hub: Hub): String = when (hub) {
        Hub.Home -> "Home"
        // Live and MyList show text unlike their enum names.
        Hub.Live -> "My TV"
        Hub.Guide -> "TV Guide"
        Hub.Movies -> "Movies"
        Hub.Series -> "Series"
        Hub.MyList -> "My Q"
        Hub.Recordings -> "Recordings"
        Hub.Search -> "Search"
        Hub.Refresh -> "Refresh"
        Hub.Settings -> "Settings"
        Hub.ExitApp -> "Exit app"
    }
}
