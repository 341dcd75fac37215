/*
 * Holds search screen state in Compose snapshot values and runs a debounced repository search.
 * Each query call cancels the previous job and resets state, so only the latest input writes
 * results after the 300 ms pause. History arrives as a flow that falls back to an empty list on
 * error. History edits and playback run as fire-and-forget coroutines whose errors are swallowed.
 */
package tv.q.player.ui.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.q.player.data.model.Programme
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.nav.PlayArgs

class SearchViewModel(private val repo: QRepository) : ViewModel() {
    var result by mutableStateOf(QRepository.SearchBundle())
        private set
    var failed by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
	var voiceMessage by mutableStateOf<String?>(null)

    /**
     * The upstream stays collected for 5 seconds after the last subscriber leaves, so a quick
     * screen rebuild doesn't restart it.
     */
    val history: StateFlow<List<String>> = repo.searchHistory
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private var job: Job? = null

    fun query(q: String) {
        job?.cancel()
        result = QRepository.SearchBundle()
        failed = false
        // The spinner shows at once only when a search will really run; for example, " a " trims
        // to one character, so loading stays false.
        loading = q.trim().length >= 2
        job = viewModelScope.launch {
            // Debounce typing before hitting the repository
            delay(300)
            val s = q.trim()
            if (s.length < 2) {
                result = QRepository.SearchBundle()
                failed = false
                loading = false
                return@launch
            }
            try {
                result = repo.search(s)
                failed = false
                loading = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                result = QRepository.SearchBundle()
                failed = true
                loading = false
            }
        }
    }

    fun rememberQuery(q: String) {
        viewModelScope.launch { runCatching { repo.recordSearch(q) } }
    }

    fun removeHistory(q: String) {
        viewModelScope.launch { runCatching { repo.removeSearch(q) } }
    }

    fun clearHistory() {
        viewModelScope.launch { runCatching { repo.clearSearchHistory() } }
    }

    /**
     * Plays only when the channel id is non-blank, the channel is found and its stream URL is
     * non-blank; otherwise nothing happens and errors are dropped.
     */
    fun playProgramme(p: Programme, onPlay: (PlayArgs) -> Unit) {
        viewModelScope.launch {
            runCatching {
                val channel = p.channelId
                    ?.takeIf { it.isNotBlank() }
                    ?.let { repo.channelById(it) }
                val streamUrl = channel?.streamUrl?.takeIf { it.isNotBlank() }
                if (channel != null && streamUrl != null) {
                    rememberQuery(p.title)
                    onPlay(PlayArgs("LIVE", channel.id, streamUrl, channel.name, channel.logo, true, channel.id))
                }
            }
        }
    }
}
