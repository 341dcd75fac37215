/*
 * Wraps composable guide content as a function taking a Composer and an Int of change flags, the
 * pair the Compose runtime hands to composable content. It holds the six callbacks, the view
 * model, the playback session, the optional recording manager and desk, the repository, and three
 * paging Ints.
 */
package tv.q.player.ui.guide

import androidx.compose.runtime.Composer

import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager

// Composable guide screen content that carries its captured state into the screen's handler.
class GuideScreenLambda16(
    val onBack: () -> Unit,
    val onFirst: (GuideGroup) -> Unit,
    val onSecond: (String) -> Unit,
    val onThird: () -> Unit,
    val onFourth: (QCategoryFilter) -> Unit,
    val onFifth: () -> Unit,
    val onSixth: (QCategoryFilter) -> Unit,
    val viewModel: GuideViewModel,
    val session: PlaybackSession,
    val recordings: RecordingManager?,
    val desk: GuideDesk?,
    val repository: QRepository,
    val selectedIndex: Int,
    val pageSize: Int,
    val position: Int,
) : (Composer?, Int) -> Unit {

    /**
     * The captured values go first, in declaration order, and composer and changed are passed
     * last.
     */
    override fun invoke(composer: Composer?, changed: Int) = guideScreenLambda16(onBack, onFirst, onSecond, onThird, onFourth, onFifth, onSixth, viewModel, session, recordings, desk, repository, selectedIndex, pageSize, position, composer, changed)
}
