/*
 * Click callback for a row item whose first element is a key string.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

// onClick: "guide" opens the real guide, anything else plays the item's channel.
internal class PlayerScreenGuideClick(
    private val item: Pair<String, Channel>,
    private val ch: Channel?,
    private val vm: PlayerViewModel,
    private val onOpenGuide: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // The "guide" key takes precedence and returns early, so ch is not played even when it is
        // set.
        if (item.first == "guide") {
            openRealGuide(vm, onOpenGuide)
            return
        }
        // For any other key, a null ch makes the click do nothing.
        ch?.let { vm.playChannel(it) }
    }
}
