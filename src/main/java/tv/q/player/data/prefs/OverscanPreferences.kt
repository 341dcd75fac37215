package tv.q.player.data.prefs

/** Overscan setting: "fit" or "extra"; an older numeric edge inset reads as "extra" when above 0. */
object OverscanPreferences {
    fun migrateStored(raw: String?): String {
        if (raw == "fit" || raw == "extra") return raw
        val inset = raw?.toIntOrNull() ?: return "fit"
        return if (inset > 0) "extra" else "fit"
    }
}
