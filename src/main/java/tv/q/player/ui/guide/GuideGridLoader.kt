/*
 * Loads programme data for a guide grid in two stages. First, a small viewport read covers the
 * channels around the focused index over a short span. Then a background fill covers the whole
 * window in chunks of eight channels. Every load takes a new generation token. Each read checks
 * that token, the context and isCurrent before and after every suspension, so results from
 * superseded loads are dropped. A per-channel coverage map of merged time ranges lets later reads
 * skip spans already published.
 */
package tv.q.player.ui.guide

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme

class GuideGridLoader(
    private val scope: CoroutineScope,
    private val query: suspend (List<Channel>, Long, Long, Boolean) -> Map<String, List<Programme>>,
    private val publish: suspend (GuideLoadContext, Map<String, List<Programme>>, Long, Long) -> Unit,
    private val isCurrent: (GuideLoadContext) -> Boolean = { true }
) {
    private var generation = 0L
    private var context: GuideLoadContext? = null
    private var viewportJob: Job? = null
    private var fillJob: Job? = null
    // Maps a channel id to inclusive ranges already published for it. Overlapping ranges are
    // merged on insert, and the map is emptied only by invalidate.
    private val coverage = mutableMapOf<String, MutableList<LongRange>>()

    fun invalidate() {
        generation++
        viewportJob?.cancel()
        fillJob?.cancel()
        context = null
        coverage.clear()
    }

    suspend fun awaitIdle() {
        // Polls every 100 ms until neither job is active.
        while (viewportJob?.isActive == true || fillJob?.isActive == true) delay(100)
    }

    fun load(request: GuideLoadContext, channels: List<Channel>, aroundIndex: Int, viewStartMs: Long) {
        // A new request resets everything. Repeating the same request keeps coverage, so the new
        // load fetches only the gaps.
        if (context != request) {
            invalidate()
            context = request
        }
        // Bumping the counter makes any still-running older read fail allowed, even if its cancel
        // has not landed yet.
        val token = ++generation
        viewportJob?.cancel()
        fillJob?.cancel()

        val source = channels.filter { it.playlistId == request.playlistId }
        if (source.isEmpty()) return

        val fast = GuideGridLoad.fastSlice(source, aroundIndex)
        val full = GuideGridLoad.slice(source, aroundIndex)
        // Keeps the start inside the window, for example window 1000..5000 with viewStartMs 9000
        // gives 4999.
        val viewStart = viewStartMs.coerceIn(request.window.startMs, request.window.endMs - 1)
        val fastEnd = GuideGridLoad.fastEndMs(viewStart, request.window.endMs)
        val activeViewport = scope.launch {
            delay(50)
            read(request, token, fast, viewStart, fastEnd)
        }
        viewportJob = activeViewport

        fillJob = scope.launch {
            delay(320)
            // Waits so the viewport read marks its coverage before the fill checks it.
            activeViewport.join()
            (fast + full).distinctBy { it.id }.chunked(8).forEach { part ->
                if (!allowed(request, token)) return@launch
                // The fill always asks for the full window, so a channel marked only for the
                // shorter viewport span is read again here.
                read(request, token, part, request.window.startMs, request.window.endMs)
                delay(20)
            }
        }
    }

    // A read may only act while its token and context are still the latest ones
    private fun allowed(request: GuideLoadContext, token: Long) =
        generation == token && context == request && isCurrent(request)

    private fun covered(id: String, start: Long, end: Long) =
        coverage[id].orEmpty().any { it.first <= start && it.last >= end }

    private fun mark(ids: Set<String>, start: Long, end: Long) {
        ids.forEach { id ->
            val ranges = coverage.getOrPut(id) { mutableListOf() }
            // Bounds are inclusive, so 0..100 and 100..200 merge into 0..200, while 0..100 and
            // 101..200 stay separate.
            val overlapping = ranges.filter { it.first <= end && it.last >= start }
            val merged = LongRange(
                start = (overlapping.map { it.first } + start).min(),
                endInclusive = (overlapping.map { it.last } + end).max()
            )
            ranges.removeAll(overlapping.toSet())
            ranges.add(merged)
        }
    }

    private suspend fun read(request: GuideLoadContext, token: Long, channels: List<Channel>, start: Long, end: Long) {
        // A channel is skipped only when one stored range holds the whole span. Two adjacent
        // ranges that together cover it do not count.
        val target = channels.filterNot { covered(it.id, start, end) }
        if (target.isEmpty() || !allowed(request, token)) return
        try {
            val fastResult = query(target, start, end, false)
            currentCoroutineContext().ensureActive()
            if (!allowed(request, token)) return

            fastResult.filterValues { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let {
                publish(request, it, start, end)
                currentCoroutineContext().ensureActive()
                if (!allowed(request, token)) return
                // Marking after publish means that a cancelled or superseded publish leaves the
                // span unmarked, so it will be requested again.
                mark(it.keys, start, end)
            }

            // Channels that came back empty are queried again with the flag set
            val missing = target.filter { fastResult[it.id].isNullOrEmpty() }
            if (missing.isEmpty()) return
            val exactResult = query(missing, start, end, true)
            currentCoroutineContext().ensureActive()
            if (!allowed(request, token) || exactResult.isEmpty()) return
            publish(request, exactResult, start, end)
            currentCoroutineContext().ensureActive()
            if (!allowed(request, token)) return
            mark(exactResult.keys, start, end)
        } catch (error: CancellationException) {
            // Rethrown so cancellation still stops the coroutine. Any other exception ends the
            // read quietly, with nothing marked.
            throw error
        } catch (_: Exception) {
        }
    }
}
