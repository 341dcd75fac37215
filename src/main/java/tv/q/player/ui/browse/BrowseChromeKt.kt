package tv.q.player.ui.browse
