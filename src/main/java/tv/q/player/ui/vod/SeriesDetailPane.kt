package tv.q.player.ui.vod

/** Zones de navigation distinctes d'un détail de série. */
internal enum class SeriesDetailPane { Actions, Seasons, Episodes }
