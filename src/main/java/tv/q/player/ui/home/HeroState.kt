package tv.q.player.ui.home

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext

/**
 * The current channel and its now/next programme info. */
data class HeroState(val channel: Channel? = null, val nowNext: NowNext = NowNext(null, null))
