/*
 * Composable function object that renders the mini preview for the currently playing channel. Each
 * run looks up that channel's now/next entry in nowById, then builds or reuses a remembered click
 * handler and passes both to MiniPreview. The handler is rebuilt only when one of the inputs the
 * composer compares has changed; otherwise the instance stored by the composer is reused. Tracing
 * brackets the body only while a trace is in progress.
 */
package tv.q.player.ui.live

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.browse.MiniPreview
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.search.VoiceSearchHandle

internal class LiveTvMiniPreview(
    private val session: PlaybackSession?,
    private val playingCh: Channel?,
    private val fingerScroll: Boolean,
    private val navState: MutableState<NavState>,
    private val visible: List<Channel>,
    private val vm: LiveViewModel,
    private val onPlay: (PlayArgs) -> Unit,
    private val voice: VoiceSearchHandle,
    private val catRows: List<CatRow>,
    private val focused: Channel?,
    private val nowById: State<Map<String, NowNext>>,
    private val playingId: MutableState<String?>,
    private val findMic: MutableState<Boolean>,
    private val imeNonce: MutableState<Int>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // Skip only when nothing changed and the composer allows skipping
        if ((flags and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1857037524, flags, -1, "tv.q.player.ui.live.LiveTvScreen.<anonymous>.<anonymous> (LiveTvScreen.kt:472)")
            }
            // With no playing channel, or no entry for its id, now becomes NowNext(null, null), so
            // MiniPreview always gets a value; reading nowById.value here also makes schedule
            // changes recompose this scope.
            val now = this.playingCh?.let { ch ->
                this.nowById.value[ch.id]
            } ?: NowNext(null, null)
            composer.startReplaceGroup(-339115685)
            // Boolean or does not short-circuit, so every changed/changedInstance call runs and
            // records its current value. The handler reads this instance's fields through this@,
            // so it must be replaced whenever any compared field differs. playingId, findMic,
            // imeNonce and nowById are not compared.
            val changed = composer.changed(this.playingCh) or composer.changed(this.fingerScroll) or composer.changed(this.navState) or composer.changedInstance(this.visible) or composer.changedInstance(this.vm) or composer.changedInstance(this.session) or composer.changed(this.onPlay) or composer.changed(this.voice) or composer.changedInstance(this.catRows) or composer.changed(this.focused)
            var next = composer.rememberedValue()
            // Composer.Empty means nothing has been stored yet, as on the first composition.
            if (changed || next === Composer.Empty) {
                val onPreview: () -> Unit = ME@ {
                    val curCh = this@LiveTvMiniPreview.playingCh
                    // Copying playingCh into curCh gives a local that is non-null in the else
                    // branch. With nothing playing, playFocused gets the full context, including
                    // voice, catRows, focused and the mic and IME states; otherwise playChannel
                    // plays curCh.
                    if (curCh == null) {
                        playFocused(this@LiveTvMiniPreview.voice, this@LiveTvMiniPreview.catRows, this@LiveTvMiniPreview.vm, this@LiveTvMiniPreview.playingCh, this@LiveTvMiniPreview.focused, this@LiveTvMiniPreview.navState, this@LiveTvMiniPreview.findMic, this@LiveTvMiniPreview.imeNonce, this@LiveTvMiniPreview.fingerScroll, this@LiveTvMiniPreview.visible, this@LiveTvMiniPreview.session, this@LiveTvMiniPreview.onPlay, this@LiveTvMiniPreview.playingId)
                    } else {
                        playChannel(this@LiveTvMiniPreview.fingerScroll, this@LiveTvMiniPreview.visible, this@LiveTvMiniPreview.vm, this@LiveTvMiniPreview.session, this@LiveTvMiniPreview.onPlay, this@LiveTvMiniPreview.navState, this@LiveTvMiniPreview.playingId, curCh)
                    }
                }
                composer.updateRememberedValue(onPreview)
                next = onPreview
            }
            composer.endReplaceGroup()
            // rememberedValue is untyped, so the handler is cast back to its function type. The
            // highlight argument is true only while the navigation pane is Mini.
            MiniPreview(this.session, this.playingCh, now, next as (() -> Unit), null, true, false, this.navState.value.pane == NavPane.Mini, false, false, composer, 196608, 848)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
