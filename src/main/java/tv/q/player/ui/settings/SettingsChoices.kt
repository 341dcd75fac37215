/*
 * Turns stored settings values into the wording shown on Settings rows, and builds the option
 * lists those rows open. Label functions take the raw stored value and fall back to a default
 * wording for anything they don't recognise. Menu items carry a prefixed id such as "win:120",
 * which a handler must split to recover the value. Each label function must stay in step with its
 * menu's wording.
 */
package tv.q.player.ui.settings

import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.player.RecordDrive
import tv.q.player.ui.guide.GuideIdle
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.theme.QThemeId
import tv.q.player.ui.theme.TextTint

/**
 * Label + menu builders for the Settings hub choice rows, so each row's
 * wording and cycle order live in one place.
 */
internal object SettingsChoices {
    fun clockLabel(on: Boolean): String = if (on) "On" else "Off"

    fun subtitleLabel(size: String): String = if (size == "large") "Large" else "Normal"

    /**
     * Any n of 1 or less, including the 0 sent by "mv:0", reads "Off", while 3 gives "3 screens".
     */
    fun multiViewLabel(n: Int): String = if (n <= 1) "Off" else "$n screens"

    /**
     * Only 120 and 168 have their own wording, so any other value, such as 48, shows "24 hours".
     */
    fun epgWindowLabel(hours: Int): String = when (hours) {
        120 -> "5 days"
        168 -> "7 days"
        else -> "24 hours"
    }

    /**
     * Unknown values fall to "Every 24 hours", matching the "auto:24" entry, and 0 reads "Off".
     */
    fun autoUpdateLabel(hours: Int): String = when (hours) {
        0 -> "Off"
        2 -> "Every 2 hours"
        4 -> "Every 4 hours"
        6 -> "Every 6 hours"
        12 -> "Every 12 hours"
        48 -> "Every 2 days"
        else -> "Every 24 hours"
    }

    fun guideIdleLabel(sec: Int): String = GuideIdle.label(sec)

    /**
     * Ids are "theme:" plus each entry's id, in declaration order.
     */
    fun themeMenu(): List<TvMenuItem> =
        QThemeId.entries.map { TvMenuItem("theme:" + it.id, it.label) }

    fun textLabel(scale: String): String = when (scale) {
        "small" -> "Small"; "large" -> "Large"; else -> "Normal"
    }

    fun edgeLabel(mode: String): String = if (mode == "extra") "Extra pad" else "Fill screen"

    /**
     * No "mv:1" entry exists, since Off is sent as 0.
     */
    fun multiViewMenu(): List<TvMenuItem> = listOf(
        TvMenuItem("mv:0", "Off"), TvMenuItem("mv:2", "2 screens"),
        TvMenuItem("mv:3", "3 screens"), TvMenuItem("mv:4", "4 screens"),
        TvMenuItem("mv:5", "5 screens"),
    )

    fun epgWindowMenu(): List<TvMenuItem> = listOf(
        TvMenuItem("win:24", "24 hours"),
        TvMenuItem("win:120", "5 days"),
        TvMenuItem("win:168", "7 days"),
    )

    /**
     * Off is listed last, after the intervals in increasing order.
     */
    fun autoUpdateMenu(): List<TvMenuItem> = listOf(
        TvMenuItem("auto:2", "Every 2 hours"), TvMenuItem("auto:4", "Every 4 hours"),
        TvMenuItem("auto:6", "Every 6 hours"), TvMenuItem("auto:12", "Every 12 hours"),
        TvMenuItem("auto:24", "Every 24 hours"), TvMenuItem("auto:48", "Every 2 days"),
        TvMenuItem("auto:0", "Off"),
    )

    fun guideIdleMenu(): List<TvMenuItem> = GuideIdle.seconds.map { TvMenuItem("idle:$it", GuideIdle.label(it)) }

    fun tintMenu(): List<TvMenuItem> = TextTint.ids.map { TvMenuItem("tint:$it", TextTint.label(it)) }

    fun textMenu(): List<TvMenuItem> = listOf(
        TvMenuItem("text:small", "Small"), TvMenuItem("text:normal", "Normal"),
        TvMenuItem("text:large", "Large"),
    )

    /**
     * "fit" is not "extra", so edgeLabel shows Fill screen for it.
     */
    fun edgeMenu(): List<TvMenuItem> = listOf(
        TvMenuItem("edge:fit", "Fill screen"), TvMenuItem("edge:extra", "Extra pad"),
    )

    fun subtitleMenu(): List<TvMenuItem> =
        listOf(TvMenuItem("sub:normal", "Normal"), TvMenuItem("sub:large", "Large"))

    /**
     * Ids use the enum constant's name, so renaming a constant changes its id.
     */
    fun clockMenu(): List<TvMenuItem> = PlayerClockMode.entries.map { TvMenuItem("clock:${it.name}", it.label) }

    /**
     * Drive ids are used as they are, with no prefix, unlike every other menu.
     */
    fun driveMenu(drives: List<RecordDrive>): List<TvMenuItem> =
        drives.map { TvMenuItem(it.id, it.label) }
}
