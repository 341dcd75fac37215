/*
 * Movie and series hub screens each bind a VodViewModel to their content kind once, then hand the
 * layout to GridPage with the matching hub. A private Saver stores a MovieDetailTrail as a list
 * for saved-state restoration.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import org.koin.compose.viewmodel.koinViewModel
import tv.q.player.ui.components.Hub
import tv.q.player.ui.nav.PlayArgs

/**
 * listSaver stores the list from save() and rebuilds the trail through MovieDetailTrail.restore,
 * so both must agree on element order.
 */
private val MovieDetailTrailSaver: Saver<MovieDetailTrail, Any> = listSaver(
    save = { it.save() },
    restore = { MovieDetailTrail.restore(it) },
)

/** Movies hub: binds the model to movies and shows the grid page. */
@Composable
fun MoviesScreen(
    onHub: (Hub) -> Unit,
    onOpen: (String) -> Unit,
    query: String = "",
    onPlay: (PlayArgs) -> Unit = {},
    model: VodViewModel = koinViewModel(),
    onSettings: (String) -> Unit = { onHub(Hub.Settings) },
    onHome: () -> Unit = { onHub(Hub.Home) },
) {
    // Keyed on Unit, bind runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { model.bind("MOVIE") }
    GridPage(Hub.Movies, onHub, onOpen, onPlay, model, query, onSettings, onHome)
}

/** Series hub: same structure as Movies, bound to series. */
@Composable
fun SeriesScreen(
    onHub: (Hub) -> Unit,
    onOpen: (String) -> Unit,
    query: String = "",
    onPlay: (PlayArgs) -> Unit = {},
    model: VodViewModel = koinViewModel(),
    onSettings: (String) -> Unit = { onHub(Hub.Settings) },
    onHome: () -> Unit = { onHub(Hub.Home) },
) {
    // The same once-per-entry binding, with the series kind.
    LaunchedEffect(Unit) { model.bind("SERIES") }
    GridPage(Hub.Series, onHub, onOpen, onPlay, model, query, onSettings, onHome)
}
