package tv.q.player.ui.mylist
