package tv.q.player.data.repo

import tv.q.player.data.model.Channel

/** A channel is visible unless its category is excluded or it is adult while the parental PIN is on. */
internal fun isVisibleChannel(c: Channel, excluded: Set<String>, pinOn: Boolean): Boolean =
    c.categoryId !in excluded && !(pinOn && c.isAdult)
