/*
 * Turns one settings section and the current setting values into an ordered list of SettingsRow
 * entries, one branch of the when per section. Fixed sections return a plain list, and sections
 * with optional rows use buildList to add rows conditionally. Row text is formatted by helpers
 * such as SettingsChoices, LineBudget, PlaylistExpiry, QPalettes, TextTint and AccountLink. Apart
 * from reading the clock for playlist expiry captions, the result depends only on the arguments,
 * so rows must be rebuilt whenever a value changes.
 */
package tv.q.player.ui.settings

import tv.q.player.account.AccountLink
import tv.q.player.data.model.LineBudget
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.PlaylistExpiry
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.data.repo.PlaylistEdit
import tv.q.player.player.ProgrammeReminder
import tv.q.player.player.RecordDrive
import tv.q.player.player.RecordPath
import tv.q.player.ui.theme.QPalettes
import tv.q.player.ui.theme.TextTint

// Builds the settings rows shown for each settings section, from the section
// and the current settings values.
fun settingsRows(
    section: SettingsSection,
    playlists: List<Playlist>,
    themeId: String,
    subtitleSize: String,
    pinOn: Boolean,
    epgWindow: Int,
    hiddenCount: Int,
    versionName: String,
    versionCode: Int,
    epgRefreshHours: Int = 24,
    multiView: Int = 0,
    recordPath: String = "",
    recordDrives: List<RecordDrive> = emptyList(),
    // Connection budget — see LineBudget.
    lines: Int = 1,
    reminders: List<ProgrammeReminder> = emptyList(),
    textScale: String = "normal",
    overscan: String = "fit",
    playerClock: Boolean = true,
    customPath: String = "",
    textTint: String = "light",
    profileRows: List<SettingsRow> = emptyList(),
    connectionTrailing: String = "Tap to test",
    // Guide timeout value, in seconds.
    guideIdleSec: Int = 120,
    // The Cast row appears only when a Cast route is available.
    castAvailable: Boolean = false,
    // Fullscreen clock — what it shows (see PlayerClockMode). Default
    // follows the playerClock boolean.
    clockMode: PlayerClockMode =
        if (playerClock) PlayerClockMode.TIME else PlayerClockMode.OFF,
    /** The "it's also on VOD" prompt (on by default). */
    vodPromptEnabled: Boolean = true,
    // Account link row (see AccountLink).
    linkSaved: Boolean = false,
    linkCode: String? = null,
    boxLabel: String = "",
    updateTrailing: String = "Not checked",
    updateReady: Boolean = false,
): List<SettingsRow> = when (section) {
    // The Cast row is concatenated after the two fixed rows, so it is always last and is absent
    // entirely when castAvailable is false.
    SettingsSection.General -> listOf(
        SettingsRow("exit", "Exit app"),
        SettingsRow("cache", "Clear cache"),
    ) + if (castAvailable) listOf(
        SettingsRow("cast", "Google Cast", trailing = "Device receiver"),
    ) else emptyList()

    SettingsSection.Playlists -> {
        // Row order is always the three action rows, then one row per playlist in the given list
        // order, then the "lines" row; an empty playlist list leaves just those four fixed rows.
        buildList {
            add(SettingsRow("add", "Add playlist", "Independent Xtream or M3U playlists"))
            add(SettingsRow("refresh", "Refresh active", "Reload channels"))
            add(SettingsRow("manage", "Manage playlist", "Category visibility and parental locks"))
            // Each row id is "pl:" plus the playlist id. listOfNotNull drops any null host or
            // expiry caption before joining, so no empty "  ·  " gap is left. For example, an M3U
            // playlist with 2 effective lines gives a subtitle of type, host, "2 lines" and any
            // caption.
            playlists.forEach { p ->
                val connections = LineBudget.effectiveLines(p.maxConnections)
                // The host comes from m3uUrl when the type name is exactly "M3U" and from server
                // otherwise. The expiry caption is measured against the time this list is built,
                // so it goes stale until the rows are rebuilt.
                add(
                    SettingsRow(
                        id = "pl:${p.id}",
                        title = p.name + if (p.isActive) "  ·  active" else "",
                        subtitle = listOfNotNull(
                            p.type.name,
                            PlaylistEdit.displayHost(
                                if (p.type.name == "M3U") p.m3uUrl else p.server
                            ),
                            if (connections == 1) "1 line" else "$connections lines",
                            PlaylistExpiry.caption(
                                System.currentTimeMillis(), p.expiresAtMs
                            ),
                        ).joinToString("  ·  "),
                        trailing = "OK options",
                    )
                )
            }
            // This row reads the global lines argument rather than any playlist's maxConnections.
            // Both values derive from it, so a maxScreens of 4 gives "multi-view max 4 screens",
            // while 0 gives "off".
            val l = LineBudget.effectiveLines(lines)
            // The hint row is derived from the chosen budget.
            val m = LineBudget.maxScreens(lines)
            add(SettingsRow("lines", "Active lines", "$l  ·  multi-view max ${if (m == 0) "off" else "$m screens"}"))
        }
    }
    // Trailing labels are formatted by SettingsChoices from the raw values; guideIdleSec is passed
    // through in seconds.
    SettingsSection.Epg -> listOf(
        SettingsRow("epg", "Update EPG"),
        SettingsRow("win", "Guide window", trailing = SettingsChoices.epgWindowLabel(epgWindow)),
        SettingsRow("auto", "Auto-update", trailing = SettingsChoices.autoUpdateLabel(epgRefreshHours)),
        SettingsRow("idle", "Guide timeout",
            "Go fullscreen if the guide sits idle", SettingsChoices.guideIdleLabel(guideIdleSec)),
    )
    // The rows here are text size, screen edge, colour scheme and text colour, added in that
    // order.
    SettingsSection.Appearance -> buildList {
        add(SettingsRow("text", "Text size", trailing = SettingsChoices.textLabel(textScale)))
        add(SettingsRow(
            // Safe-area inset for the app's own screens, not the video.
            "edge", "App screen edge",
            "Extra pad moves the menus, not the video", SettingsChoices.edgeLabel(overscan),
        ))
        // The label comes from the palette that QPalettes.of resolves for themeId, not from
        // themeId itself.
        add(SettingsRow("theme", "Colour scheme", trailing = QPalettes.of(themeId).displayName))
        add(SettingsRow(
            // Only tints app text; the scheme sets the whole palette.
            "tint", "Text colour",
            "App text only · not subtitles or video", TextTint.label(textTint),
        ))
    }

    // The clock label reads clockMode, which follows playerClock only when the caller omits
    // clockMode.
    SettingsSection.Playback -> listOf(
        SettingsRow("clock", "Fullscreen clock", trailing = clockMode.label),
        SettingsRow("vodPrompt", "It's on VOD",
            "Suggest on-demand matches while watching live TV",
            if (vodPromptEnabled) "On" else "Off"),
        SettingsRow("sub", "Subtitles", trailing = SettingsChoices.subtitleLabel(subtitleSize)),
        SettingsRow("mv", "Multi-view", trailing = SettingsChoices.multiViewLabel(multiView)),
    )

    // Watching while recording needs a spare line, so a budget of one line
    // gets a hint.
    SettingsSection.Recording -> listOf(
        SettingsRow(
            "rec:folder", "Save to",
            if (LineBudget.effectiveLines(lines) <= 1)
                "Recording while watching needs another connection" else "",
            RecordPath.labelFor(recordPath.ifBlank { null }, recordDrives),
        ),
    )
    // Both My List rows are fixed and do not depend on any argument.
    SettingsSection.MyList -> listOf(
        SettingsRow("mylist:cloud", "Backup to your account",
            "Saves only this playlist and profile's favourites"),
        SettingsRow(
            "mylist:cloud-restore", "Restore from your account",
            "Premium. Sign back in, add the compatible playlist, then confirm restore"),
    )

    SettingsSection.Parental -> buildList {
        // The set row is always present and only its title switches on pinOn, while the disable
        // row exists only when a PIN is on.
        add(SettingsRow("pin:set", if (pinOn) "Change PIN" else "Set PIN", "Enter 4–6 digits below, then OK"))
        if (pinOn) add(SettingsRow("pin:off", "Disable PIN"))
        // A hiddenCount of zero or less omits the row, so a count of 3 shows "3 hidden groups".
        if (hiddenCount > 0) add(
            SettingsRow(
                "hidden",
                "$hiddenCount hidden groups",
                "Long-press a category on Live or Guide to hide",
            )
        )
    }

    SettingsSection.About -> buildList {
        // The account link row's title, subtitle and trailing all come from this one value,
        // computed from linkSaved and linkCode.
        val link = AccountLink.row(linkSaved, linkCode)
        add(SettingsRow("about", "Q $versionName", "Build $versionCode"))
        // Both box-name rows show boxLabel, falling back to "Not set" when it is empty or
        // whitespace only.
        add(SettingsRow("account:name", "Box name",
            "Office, Lounge, Bedroom, Kitchen, Mobile, or your own",
            boxLabel.ifBlank { "Not set" }))
        add(SettingsRow("account:label", "Custom name",
            "Type below, then press this row",
            boxLabel.ifBlank { "Not set" }))
        add(SettingsRow(
            "update:check", "Check for update",
            "Asks updates.example. A Play Store copy updates from the store.",
            updateTrailing,
        ))
        // The install row appears only when updateReady is true, placed directly after the check
        // row.
        if (updateReady) add(SettingsRow(
            "update:install", "Install update",
            "Confirm the system install screen",
        ))
        add(SettingsRow("account:link", link.title, link.subtitle, link.trailing))
        add(SettingsRow("note", "Playlist player", "Q does not provide TV channels"))
    }
}
