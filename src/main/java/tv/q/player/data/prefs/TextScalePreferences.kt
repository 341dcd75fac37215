package tv.q.player.data.prefs

/** Text size setting: "small", "normal" or "large"; an older numeric scale reads as the nearest. */
object TextScalePreferences {
    fun migrateStored(raw: String?): String {
        if (raw == "small" || raw == "normal" || raw == "large") return raw
        val scale = raw?.toFloatOrNull() ?: return "normal"
        return when {
            scale < 1f -> "small"
            scale > 1f -> "large"
            else -> "normal"
        }
    }
}
