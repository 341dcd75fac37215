package tv.q.player.data.model

/** How the video fills the screen. */
enum class AspectMode { FIT, FILL, ZOOM }
