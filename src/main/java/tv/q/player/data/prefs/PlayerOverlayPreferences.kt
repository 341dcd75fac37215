/*
 * Pure helpers that map stored overlay settings to clock modes, format the clock text and time the
 * next minute refresh.
 */
package tv.q.player.data.prefs

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object PlayerOverlayPreferences {
    /** Reconciles older boolean-only values with the TIME default. */
    fun clockMode(raw: String?, legacy: Boolean?): PlayerClockMode = raw
        ?.let { saved -> PlayerClockMode.entries.firstOrNull { it.name == saved } ?: PlayerClockMode.TIME }
        ?: if (legacy == false) PlayerClockMode.OFF else PlayerClockMode.TIME
    /**
     * A missing value counts as enabled, and only an explicit false turns the prompt off.
     */
    fun vodPromptEnabled(value: Boolean?): Boolean = value != false
    /**
     * Enabling from OFF picks TIME, and disabling always gives OFF.
     */
    fun withClockEnabled(mode: PlayerClockMode, enabled: Boolean): PlayerClockMode =
        when {
            !enabled -> PlayerClockMode.OFF
            mode == PlayerClockMode.OFF -> PlayerClockMode.TIME
            else -> mode
        }
    fun clockLabel(
        mode: PlayerClockMode,
        epochMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String = if (mode == PlayerClockMode.OFF) "" else {
        val pattern = if (mode == PlayerClockMode.DATE_TIME) "d MMM uuuu · HH:mm" else "HH:mm"
        DateTimeFormatter.ofPattern(pattern, locale).format(Instant.ofEpochMilli(epochMillis).atZone(zone))
    }
    /**
     * Returns the milliseconds until the next whole minute, so 125_000 gives 55_000 and an exact
     * minute gives 60_000; floorMod keeps the result positive.
     */
    fun nextTickMs(now: Long = System.currentTimeMillis()): Long = 60_000L - Math.floorMod(now, 60_000L)
}
