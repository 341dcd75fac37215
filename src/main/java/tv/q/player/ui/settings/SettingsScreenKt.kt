/*
 * Turns one settings section and the current setting values into an ordered list of SettingsRow
 * entries, one branch of the when per section. Fixed sections return a plain list, and sections
 * with optional rows use buildList to add rows conditionally. Row text is formatted by helpers
 * such as SettingsChoices, LineBudget, PlaylistExpiry, QPalettes, TextTint and AccountLink. Apart
 * from reading the clock for playlist expiry captions, the result depends only on the arguments,
 * so rows must be rebuilt whenever a value changes.
 */
package tv.q.player.ui.settings

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import tv.q.player.MainActivity
import tv.q.player.account.AccountLink
import tv.q.player.account.BoxLabel
import tv.q.player.account.PremiumAccess
import tv.q.player.account.PremiumFeatures
import tv.q.player.data.library.MyListBackupCodec
import tv.q.player.data.model.LineBudget
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.PlaylistExpiry
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.data.profile.ProfileDesk
import tv.q.player.data.repo.PlaylistEdit
import tv.q.player.player.ProgrammeReminder
import tv.q.player.player.RecordDrive
import tv.q.player.player.RecordPath
import tv.q.player.player.StorageReport
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.components.QField
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.login.LoginScreen
import tv.q.player.ui.login.ManualServerControls
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.menu.TvMenuOverlay
import tv.q.player.ui.menu.reduceMenu
import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.TvNavFrame
import tv.q.player.ui.nav.boundedIndex
import tv.q.player.ui.nav.clamp
import tv.q.player.ui.theme.Outfit
import tv.q.player.ui.theme.QPalettes
import tv.q.player.ui.theme.TextTint
import tv.q.player.ui.theme.localQ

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
        SettingsRow("net:test", "Test connection", trailing = connectionTrailing),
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
    // The two cloud rows are fixed; the watch profile rows follow them.
    SettingsSection.MyList -> listOf(
        SettingsRow("mylist:cloud", "Backup to your account",
            "Saves only this playlist and profile's favourites"),
        SettingsRow(
            "mylist:cloud-restore", "Restore from your account",
            "Premium. Sign back in, add the compatible playlist, then confirm restore"),
    ) + profileRows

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

/*
 * Renders the TV settings screen, turning many view-model flows into Compose state and building
 * the active section's rows through settingsRows. Focus moves through three panes held in
 * NavState: the hub bar, the category list and the content rows. TvNavFrame sends every key to the
 * lambdas passed here. An open popup menu takes keys first, then the hub and category rules apply,
 * and OK on a content row acts on that row's id. The popup serves three uses (playlist actions,
 * recording drive picker, cloud-restore confirmation), chosen by menuKind. Parental changes park a
 * lambda in verifyAction, which runs only after the PIN dialog succeeds.
 */
/**
 * Navigation leaves this screen only through the callbacks, which get a playlist id for edit and
 * manage. The view model comes from Koin unless a caller passes one.
 */
@Composable
fun SettingsScreen(
    onHub: (Hub) -> Unit,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onManagePlaylist: (String) -> Unit,
    onSignOut: () -> Unit = {},
    vm: SettingsViewModel = koinViewModel(),
) {
    val tokens = localQ.current
    val listsState = vm.playlists.collectAsStateWithLifecycle()
    val lists by listsState
    val status by vm.status.collectAsStateWithLifecycle()
    val linkSavedState = vm.linkSaved.collectAsStateWithLifecycle()
    val linkSaved by linkSavedState
    val linkCode by vm.linkCode.collectAsStateWithLifecycle()
    val updateReady by vm.updateReady.collectAsStateWithLifecycle()
    val updateTrailing by vm.updateTrailing.collectAsStateWithLifecycle()
    val pinOnState = vm.pinOn.collectAsStateWithLifecycle()
    val pinOn by pinOnState
    val themeId by vm.themeId.collectAsStateWithLifecycle()
    val hidden by vm.hidden.collectAsStateWithLifecycle()
    val subtitleSize by vm.subtitleSize.collectAsStateWithLifecycle()
    val textScale by vm.textScale.collectAsStateWithLifecycle()
    val overscan by vm.overscan.collectAsStateWithLifecycle()
    val epgWindow by vm.epgWindow.collectAsStateWithLifecycle()
    val epgRefreshH by vm.epgRefreshHours.collectAsStateWithLifecycle()
    val multiView by vm.multiView.collectAsStateWithLifecycle()
    val recordDirState = vm.recordDir.collectAsStateWithLifecycle()
    val recordDir by recordDirState
    val clockModeState = vm.playerClockMode.collectAsStateWithLifecycle()
    val clockMode by clockModeState
    // Standby dimming counts as on for every clock mode except OFF, so the rows show one switch
    // derived from the clock mode.
    val standbyDimOn = clockMode != PlayerClockMode.OFF
    val vodPromptEnabledState = vm.vodPromptEnabled.collectAsStateWithLifecycle()
    val vodPromptEnabled by vodPromptEnabledState
    val guideIdleSeconds by vm.guideIdleSeconds.collectAsStateWithLifecycle()
    val activeState = vm.active.collectAsStateWithLifecycle()
    val active by activeState
    val profilesRaw by vm.profilesRaw.collectAsStateWithLifecycle()
    val activeProfileId by vm.activeProfileId.collectAsStateWithLifecycle()
    val textTintId by vm.textTint.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val drivesState = vm.recordDrives.collectAsStateWithLifecycle()
    val drives by drivesState
    val scanningDrivesState = vm.scanningDrives.collectAsStateWithLifecycle()
    val scanningDrives by scanningDrivesState
    // Probe once per context whether the device offers these system settings pages.
    val castAvailable = remember(ctx) {
        DeviceSettings.available(ctx, "com.google.android.settings.CAST_RECEIVER_SETTINGS")
    }
    val storageSettingsAvailable = remember(ctx) {
        DeviceSettings.available(ctx, Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is registered again whenever the lifecycle owner or context changes, and
    // onDispose removes the old one so a stale lifecycle stops refreshing drives. Refreshing on
    // ON_RESUME picks up storage mounted while the screen was paused, and re-checks the account
    // link.
    DisposableEffect(lifecycleOwner, ctx) { observeLifecycle(lifecycleOwner, vm, ctx) }
    // Runs once on first composition and again whenever the recording folder changes, so drive
    // state follows a new selection.
    LaunchedEffect(recordDir) { vm.refreshDrives(ctx) }

    // ── UI-only transient state ─────────────────────────────────────────────
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    val pinEditingState = remember { mutableStateOf(false) }
    var pinEditing by pinEditingState
    var labelEditing by remember { mutableStateOf(false) }
    // The label is read from disk only on first composition. Later edits live in this state until
    // BoxLabel.save writes them.
    val boxLabelState = remember { mutableStateOf(BoxLabel.load(ctx.filesDir)) }
    var boxLabel by boxLabelState
    // Action that runs once the parental PIN has been verified.
    val verifyActionState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var verifyAction by verifyActionState
    // The PIN dialog stays visible exactly while an action is waiting. Success runs the action and
    // cancel discards it.
    if (verifyAction != null) {
        ParentalPinDialog(
            {
                // The action is captured and cleared before it runs, so the dialog closes and a
                // new action that the lambda stores is not wiped out.
                val run = verifyAction
                verifyAction = null
                run?.invoke()
            },
            { verifyAction = null },
        )
    }
    // Null means no profile is being edited. An empty string (set by "prof:add") means a new
    // profile.
    val profileEditIdState = remember { mutableStateOf<String?>(null) }
    var profileEditId by profileEditIdState
    val profileEditNameState = remember { mutableStateOf("") }
    var profileEditName by profileEditNameState
    val pinFocus = remember { FocusRequester() }
    val profileFocus = remember { FocusRequester() }
    // A non-null list means the popup is open with these entries. menuIndex is the focused entry,
    // and menuKind decides what choosing one does.
    val menuState = remember { mutableStateOf<List<TvMenuItem>?>(null) }
    var menu by menuState
    val menuIndexState = remember { mutableStateOf(0) }
    var menuIndex by menuIndexState
    val menuTitleState = remember { mutableStateOf("PLAYLIST") }
    var menuTitle by menuTitleState
    val menuKindState = remember { mutableStateOf("playlist") }   // "playlist" | "drive" | "cloud-confirm"
    var menuKind by menuKindState
    val confirmIdState = remember { mutableStateOf<String?>(null) }
    var confirmId by confirmIdState
    // Holds the playlist the playlist menu was opened for, because applyMenu runs after the
    // focused row may have changed.
    val menuPlaylistIdState = remember { mutableStateOf<String?>(null) }
    var menuPlaylistId by menuPlaylistIdState
    // A non-null id shows the manual server controls for that playlist. Their close callback
    // resets it to null.
    val serverPlaylistIdState = remember { mutableStateOf<String?>(null) }
    var serverPlaylistId by serverPlaylistIdState
    serverPlaylistId?.let { id ->
        ManualServerControls(id, vm) { serverPlaylistId = null }
    }
    val pendingRestore by vm.pendingRestore.collectAsStateWithLifecycle()
    // A waiting cloud restore opens a confirmation menu before anything is replaced.
    LaunchedEffect(pendingRestore) {
        val ticket = pendingRestore
        if (ticket != null) {
            menuKind = "cloud-confirm"
            // Saves without a sourceKey cannot be matched to a provider, so the title warns first
            // and asks the user to confirm.
            val trust = if (ticket.attached.sourceKey == null)
                "Legacy save: provider cannot be verified. Confirm same provider. " else ""
            menuTitle = trust + "Replace only this playlist/profile? " + MyListBackupCodec.summary(ticket.attached)
            menuIndex = 0
            // Cancel is listed first and focused (index 0), so pressing OK straight away does not
            // replace anything.
            menu = listOf(TvMenuItem("cancel", "Cancel"), TvMenuItem("confirm", "Replace this playlist/profile's My Q"))
        }
    }

    val activity = LocalContext.current as? MainActivity

    // ── TV shell: pane + continuous focus ───────────────────────────────────
    val sections = remember { SettingsSection.entries }
    // The screen opens with focus on the category list, with the hub bar's index already on the
    // Settings entry.
    val navState = remember {
        mutableStateOf(NavState(pane = NavPane.Categories, hubIndex = Hub.bar.indexOf(Hub.Settings)))
    }
    var nav by navState
    // An out-of-range category index falls back to General instead of failing.
    val section = sections.getOrElse(nav.categoryIndex) { SettingsSection.General }
    // Profile rows use ids of the form "prof:<id>", and a final "prof:add" row is appended.
    // Example: with profiles A and B and B active, the rows are A ("Switch to this profile"), B
    // ("Selected · hold OK…", trailing "On"), then "Add profile".
    val profileRows = remember(profilesRaw, activeProfileId) {
        ProfileDesk.parse(profilesRaw).map { profile ->
            SettingsRow(
                "prof:" + profile.id,
                profile.name,
                if (profile.id == activeProfileId) "Selected · hold OK to rename or delete" else "Switch to this profile",
                if (profile.id == activeProfileId) "On" else "",
            )
        } + SettingsRow("prof:add", "Add profile", "Each person gets their own favourites")
    }
    // Every value that settingsRows reads must be among these keys, or the rows stay stale after
    // it changes. A null status shows as "Tap to test".
    val rows = remember(
        section, lists, themeId, subtitleSize, pinOn, epgWindow, hidden.size, epgRefreshH, multiView,
        recordDir, drives, active?.maxConnections, textScale, overscan, standbyDimOn, clockMode,
        vodPromptEnabled, profileRows, status, textTintId, guideIdleSeconds, castAvailable, linkSaved,
        linkCode, boxLabel, updateReady, updateTrailing,
    ) {
        settingsRows(
            section,
            lists,
            themeId,
            subtitleSize,
            pinOn,
            epgWindow,
            hidden.size,
            "1.0.63",
            68,
            epgRefreshH,
            multiView,
            recordDir,
            drives,
            active?.maxConnections ?: 1,
            emptyList<ProgrammeReminder>(),
            textScale,
            overscan,
            standbyDimOn,
            recordDir,
            textTintId,
            profileRows,
            status ?: "Tap to test",
            guideIdleSeconds,
            castAvailable,
            clockMode,
            vodPromptEnabled,
            linkSaved,
            linkCode,
            boxLabel,
            updateTrailing,
            updateReady,
        )
    }
    // The layout is rebuilt only when the category or row count changes. The row count is raised
    // to at least 1, so the content pane never has zero slots.
    val layout = remember(sections.size, rows.size) {
        NavLayout(
            NavLayout.Kind.Live, Hub.bar.size, sections.size, rows.size.coerceAtLeast(1),
            null, 0, false, 0, 0, false,
        )
    }
    // Clamping after a layout change keeps the indexes in bounds. Example: if itemIndex is 6 and
    // the new section has 3 rows, the index is pulled back inside 0..2.
    LaunchedEffect(layout) {
        nav = clamp(nav, layout)
    }
    // Changing section drops any PIN edit in progress and moves focus to the section's first row.
    LaunchedEffect(section) {
        pinEditing = false
        nav = nav.copy(itemIndex = 0)
    }
    // requestFocus throws when the requester is not yet attached to a composed node, so a failure
    // here is ignored rather than crashing.
    LaunchedEffect(pinEditing) {
        if (pinEditing) runCatching { pinFocus.requestFocus() }
    }
    LaunchedEffect(profileEditId) {
        if (profileEditId != null) runCatching { profileFocus.requestFocus() }
    }
    val listState = rememberLazyListState()
    // With touch scrolling the list follows the finger; otherwise it follows D-pad focus.
    val fingerScroll = listsFollowFinger()
    LaunchedEffect(fingerScroll, nav.pane, nav.itemIndex, rows.size) {
        if (fingerScroll) return@LaunchedEffect
        if (nav.pane != NavPane.Content) return@LaunchedEffect
        // boundedIndex gives null for an index outside the row range, and then no scroll happens.
        val i = boundedIndex(nav.itemIndex, rows.size) ?: return@LaunchedEffect
        runCatching { listState.scrollToItem(i) }
    }
    // Keep an open drive menu in step with the mounted drives, holding the focused entry.
    LaunchedEffect(drives, scanningDrives, menuKind) {
        if (menuKind == "drive" && menu != null) {
            // The focused entry's id is taken before the list is replaced, so focus can stay on it
            // after the rebuild.
            val focusedId = menu?.getOrNull(menuIndex)?.id
            val items = RecordingStorageMenu.items(drives, storageSettingsAvailable)
            menu = items
            // If the previously focused id is gone, focus falls back to the entry for the current
            // recording folder.
            menuIndex = items.indexOfFirst { it.id == focusedId }.takeIf { it >= 0 }
                ?: RecordingStorageMenu.selectedIndex(drives, recordDir)
        }
    }

    // Reads the menu's playlist id and closes the menu first, so every choice dismisses the popup.
    // A drive choice sets the record folder, which triggers the drive refresh effect. Playlist
    // choices either navigate out with the id, open the server controls, or set confirmId for
    // deletion. Any other menu kind only closes.
    fun applyMenu(item: TvMenuItem) {
        val before = menu
        tv.q.player.ui.settings.applyMenu(
            vm, ctx, onManagePlaylist, menuKindState, menuState, drivesState, boxLabelState, linkSavedState,
            menuPlaylistIdState, profileEditIdState, profileEditNameState, profileEditNameState, onEdit,
            serverPlaylistIdState, confirmIdState, item,
        )
        // A list that replaces the open one (the remove confirmation) starts on its first entry.
        if (menu != null && menu !== before) menuIndex = 0
    }

    // Pane moves are ignored while a popup is open or the PIN is being edited, and accepted moves
    // are clamped to the layout.
    TvNavFrame(
        layout,
        nav,
        { next -> if (menu == null && !pinEditing) nav = clamp(next, layout) },
        ok@{
            // While a popup is open, OK applies its focused entry and nothing else.
            val open = menu
            if (open != null) {
                open.getOrNull(menuIndex)?.let { applyMenu(it) }
                return@ok
            }
            if (nav.pane != NavPane.Content) return@ok
            // OK acts only in the content pane and only when the focused index has a row.
            val id = rows.getOrNull(nav.itemIndex)?.id ?: return@ok
            when {
                id == "prof:add" -> { profileEditId = ""; profileEditName = "" }
                id == "add" -> onAdd()
                id == "rec:folder" -> {
                    menuKind = "drive"
                    menuTitle = "RECORDING STORAGE"
                    menu = RecordingStorageMenu.items(drives, storageSettingsAvailable)
                    menuIndex = RecordingStorageMenu.selectedIndex(drives, recordDir)
                }
                // With a PIN already set, editing it starts only after the current PIN is
                // verified.
                id == "pin:set" -> if (pinOn) verifyAction = { pinEditing = true } else pinEditing = true
                id == "about:label" -> labelEditing = true
                else -> onSettingsRowClick(
                    nav.itemIndex, navState, rows, activity, storageSettingsAvailable, vm, ctx, onAdd,
                    onManagePlaylist, drivesState, menuKindState, menuTitleState, menuIndexState, menuState,
                    recordDirState, boxLabelState, linkSavedState, activeState, clockModeState,
                    vodPromptEnabledState, pinEditingState, pinState, pinOnState, verifyActionState, listsState,
                    menuPlaylistIdState, confirmIdState,
                )
            }
        },
        {
            // Back unwinds one level at a time: close the popup, then content to categories, then
            // categories to the hub bar, and from the hub it goes Home. It always reports the key
            // as handled.
            when {
                menu != null -> menu = null
                nav.pane == NavPane.Content -> nav = nav.copy(pane = NavPane.Categories)
                nav.pane == NavPane.Categories -> nav = nav.copy(pane = NavPane.Hub)
                else -> onHub(Hub.Home)
            }
            true
        },
        Modifier.background(tokens.bg),
        onLongPress = {
            // Opens the playlist action menu only when the content pane's focused row id ("pl:<id>")
            // matches a playlist. Any pending removal is cleared and focus starts on the first item.
            // A profile row other than "prof:add" opens its rename/delete menu.
            val id = rows.getOrNull(nav.itemIndex)?.id
            val playlist = lists.firstOrNull { "pl:" + it.id == id }
            if (nav.pane == NavPane.Content && playlist != null) {
                openPlaylistMenu(
                    listsState, menuKindState, menuTitleState, menuPlaylistIdState, menuIndexState,
                    confirmIdState, menuState, playlist.id,
                )
            }
            if (nav.pane == NavPane.Content && id != null && id.startsWith("prof:") && id != "prof:add") {
                menuPlaylistId = id.removePrefix("prof:")
                profileEditName = rows.getOrNull(nav.itemIndex)?.title.orEmpty()
                openChoices(
                    menuKindState, menuTitleState, menuIndexState, menuState, profileEditName, "profile",
                    listOf(TvMenuItem("rename", "Rename"), TvMenuItem("delete", "Delete"), TvMenuItem("cancel", "Cancel")),
                )
            }
        },
        onDpad = key@{ dpad ->
            if (menu != null) {
                // OK and Back are not consumed here, so they reach the ok and back handlers, which
                // apply or close the menu. Other directions move the menu index through
                // reduceMenu.
                if (dpad == Dpad.Ok || dpad == Dpad.Back) return@key false
                menuIndex = reduceMenu(menuIndex, dpad, menu!!.size)
                return@key true
            }
            // In the hub bar, Left and Right move between hubs and stop at both ends. Down drops
            // into the categories. Up is consumed without any change.
            if (nav.pane == NavPane.Hub && dpad in listOf(Dpad.Left, Dpad.Right, Dpad.Down, Dpad.Up)) {
                nav = when (dpad) {
                    Dpad.Left -> nav.copy(hubIndex = (nav.hubIndex - 1).coerceAtLeast(0))
                    Dpad.Right -> nav.copy(hubIndex = (nav.hubIndex + 1).coerceAtMost(Hub.bar.lastIndex))
                    Dpad.Down -> nav.copy(pane = NavPane.Categories)
                    else -> nav
                }
                return@key true
            }
            // Up from the first category climbs to the hub bar. From any other category, the
            // frame's own navigation handles it.
            if (nav.pane == NavPane.Categories && nav.categoryIndex == 0 && dpad == Dpad.Up) {
                nav = nav.copy(pane = NavPane.Hub); return@key true
            }
            false
        },
        overlayOpen = menu != null,
        editing = pinEditing || profileEditId != null,
        onDismissEditing = {
            pinEditing = false
            profileEditId = null
        },
    ) {
        // The page has a hub row on top, then a fixed-width category column beside a content
        // column that fills the rest.
        Column(Modifier.fillMaxSize().background(tokens.bg)) {
            DeskHubRow(Hub.Settings, nav, onHub)
            Row(
                Modifier.fillMaxSize()
                    .padding(start = 36.dp, top = 6.dp, end = 36.dp, bottom = 22.dp),
            ) {
                Column(
                    Modifier.width(236.dp).fillMaxHeight().padding(end = 28.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        QMark(Modifier.size(32.dp))
                        Text(
                            "Settings", Modifier.padding(start = 12.dp), color = tokens.muted, fontSize = 11.sp,
                            fontWeight = FontWeight.Medium, fontFamily = Outfit, letterSpacing = 2.sp,
                        )
                    }
                    Text(
                        "Your viewing, your way", color = tokens.muted, fontSize = 11.sp, fontFamily = Outfit,
                        modifier = Modifier.padding(top = 5.dp, bottom = 12.dp),
                    )
                    // A category can be selected (the current section) without being focused.
                    // Focus needs the category pane as well. Clicking a category jumps straight to
                    // its content rows from the top.
                    sections.forEachIndexed { i, cat ->
                        val selected = nav.categoryIndex == i
                        val focused = nav.pane == NavPane.Categories && selected
                        NavHighlightBox(
                            selected,
                            focused,
                            { nav = nav.copy(pane = NavPane.Content, categoryIndex = i, itemIndex = 0) },
                            Modifier.fillMaxWidth().height(40.dp).padding(vertical = 2.dp),
                            10.dp,
                        ) {
                            Text(
                                cat.title, color = if (selected) tokens.text else tokens.muted,
                                fontSize = 14.sp, fontFamily = Outfit,
                            )
                        }
                    }
                }
                // The content column takes all remaining width through weight(1f).
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    Text(
                        section.title, color = tokens.text, fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = Outfit,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(section.description, color = tokens.muted, fontSize = 12.sp, fontFamily = Outfit)

                    if (section == SettingsSection.Appearance) {
                        Spacer(Modifier.height(10.dp))
                        SettingsAppearancePreview(themeId)
                    }
                    // Status messages appear only in the sections listed here. Other sections hide
                    // any leftover status.
                    if (!status.isNullOrBlank() &&
                        (section == SettingsSection.About || section == SettingsSection.Playlists ||
                            section == SettingsSection.Epg || section == SettingsSection.Playback ||
                            section == SettingsSection.Recording || section == SettingsSection.MyList ||
                            section == SettingsSection.Parental)
                    ) {
                        Spacer(Modifier.height(8.dp))
                        Text(status!!, color = tokens.ice, fontSize = 13.sp, fontFamily = Outfit)
                    }
                    if (section == SettingsSection.About) {
                        Spacer(Modifier.height(12.dp))
                        // Input is cut to 40 characters. On Done, an invalid label only shows a
                        // hint. A valid one is saved, and the value BoxLabel.save returns replaces
                        // the field.
                        QField(
                            boxLabel,
                            { boxLabel = it.take(40) },
                            "Box label, such as Office",
                            imeAction = ImeAction.Done,
                            onDone = {
                                if (!BoxLabel.isValid(boxLabel)) {
                                    vm.setStatus("Use a short label, such as Office")
                                } else {
                                    boxLabel = BoxLabel.save(ctx.filesDir, boxLabel)
                                    labelEditing = false
                                    vm.setStatus("Box label saved. Link or sign in again so this box uses it")
                                }
                            },
                        )
                    }
                    if (section == SettingsSection.MyList && profileEditId != null) {
                        Spacer(Modifier.height(12.dp))
                        // "Add profile" (id "") or Rename from the hold menu: Done saves the typed
                        // name and ends editing.
                        QField(profileEditName, { profileEditName = it.take(40) }, "Profile name",
                            imeAction = ImeAction.Done,
                            focusRequester = profileFocus,
                            onDone = {
                                val id = profileEditId
                                if (id.isNullOrEmpty()) vm.addProfile(profileEditName) else vm.renameProfile(id, profileEditName)
                                profileEditId = null
                            })
                    }
                    if (section == SettingsSection.Parental) {
                        Spacer(Modifier.height(12.dp))
                        // Only digits are kept, and at most six of them, so the field never holds
                        // more than a six-digit number.
                        QField(pin, { pin = it.filter(Char::isDigit).take(6) }, "4–6 digit PIN",
                            keyboardType = KeyboardType.NumberPassword,
                            imeAction = ImeAction.Done,
                            focusRequester = pinFocus,
                            onDone = {
                                when (SettingsPinFlow.action(true, pin)) {
                                    // A valid PIN is saved by a lambda that also clears the field
                                    // and ends editing. When ParentalChanges.requiresPin says
                                    // verification is needed, the lambda waits in verifyAction
                                    // until the dialog succeeds.
                                    SettingsPinAction.Save -> {
                                        val save = {
                                            vm.setPin(pin)
                                            pin = ""
                                            pinEditing = false
                                        }
                                        if (ParentalChanges.requiresPin(pinOn, !pinEditing)) verifyAction = save
                                        else save()
                                    }
                                    // A PIN that fails the 4–6 digit check leaves the field as it
                                    // is and only shows this status.
                                    SettingsPinAction.Invalid -> vm.setStatus("Enter a 4–6 digit PIN")
                                    SettingsPinAction.Edit -> Unit
                                }
                            })
                    }
                    Spacer(Modifier.height(14.dp))
                    Box(
                        Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp))
                            .background(tokens.surface.copy(alpha = 0.10f)),
                    ) {
                        // User scrolling is disabled unless lists follow the finger. Otherwise the
                        // D-pad effect above does all the scrolling.
                        LazyColumn(
                            Modifier.fillMaxSize().padding(6.dp),
                            state = listState,
                            userScrollEnabled = listsFollowFinger(),
                        ) {
                            // Items are keyed by row id, so ids must be unique within a section,
                            // and rows keep their identity when the list is rebuilt.
                            val rowItem = SettingsRowItem(
                                rows, rows, activity, drivesState, storageSettingsAvailable, recordDirState, vm,
                                ctx, linkSavedState, onAdd, activeState, onManagePlaylist, clockModeState,
                                vodPromptEnabledState, pinOnState, listsState, tokens, navState, menuKindState,
                                menuTitleState, menuIndexState, menuState, boxLabelState, pinEditingState, pinState,
                                verifyActionState, menuPlaylistIdState, confirmIdState, scanningDrivesState,
                            )
                            itemsIndexed(rows, key = { _, r -> r.id }) { i, _ ->
                                Box {
                                    rowItem(this@itemsIndexed, i)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The overlay is composed after the page content, so it draws on top of it.
        menu?.let { items ->
            val hint = if (menuKind == "drive") {
                if (!scanningDrives) {
                    // The hint describes the drive behind the focused entry, matched by id. The
                    // internal drive's path is passed to StorageReport.selectedPath to decide
                    // whether this drive is the current selection.
                    val drive = drives.firstOrNull { it.id == items.getOrNull(menuIndex)?.id }
                    if (drive != null) {
                        // Example: the focused drive is writable and is the current selection, so
                        // the hint reads "Current selection · " followed by the space text, a
                        // newline and the drive path.
                        val internalPath = drives.firstOrNull { it.id == "internal" }?.path
                        (if (drive.path == StorageReport.selectedPath(recordDir, internalPath ?: ""))
                            "Current selection · " else "") +
                            (if (drive.writable) StorageReport.space(drive.totalBytes, drive.availableBytes)
                            else "Unavailable / not writable") + "\n" + drive.path
                    } else {
                        "Only folders exposed to Q by Android are listed. Refresh after mounting storage in device settings."
                    }
                } else {
                    "Refreshing mounted drives…"
                }
            } else {
                // Playlist and cloud-confirm menus show no hint line.
                null
            }
            // The overlay's callbacks match the key handling: choosing an entry applies it,
            // dismissing closes the menu, and touch focus changes update menuIndex.
            TvMenuOverlay(
                menuTitle,
                items,
                menuIndex,
                { applyMenu(it) },
                { menu = null },
                caption = hint,
                onIndex = { menuIndex = it },
            )
        }
    }
}

/*
 * Builds the Settings screen's menu behavior and refreshes dynamic Settings data each time the
 * screen resumes. The screen state is a set of MutableState holders: menu kind, title, focus
 * index, item list, selected playlist and pending removal. openChoices and openPlaylistMenu fill
 * these holders to show a list. applyMenu later reads the kind to decide what a chosen item means.
 * Afterwards it usually clears the list and resets the kind to "playlist", unless a branch returns
 * early to keep a list on screen.
 */
/** Add a lifecycle observer that refreshes dynamic Settings data when the lifecycle owner resumes. */
private fun DisposableEffectScope.observeLifecycle(
    owner: LifecycleOwner,
    model: SettingsViewModel,
    context: Context,
): DisposableEffectResult {
    // The observer acts only on ON_RESUME, so the drive list and link status are re-read each time
    // the owner comes back to the foreground.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.refreshDrives(context)
            model.refreshLink(context.filesDir)
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose ends its callbacks when the effect leaves composition;
    // otherwise it would keep calling the model with this context.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * These one-line accessors read or write value directly with no checks, so null, empty strings or
 * out-of-range indexes pass through unchanged.
 */
private fun MutableState<String>.currentTitle(): String = value

private fun MutableState<Boolean>.flag(): Boolean = value

private fun MutableState<Boolean>.setFlag(
    next: Boolean,
) {
    value = next
}
private fun MutableState<Boolean>.otherFlag(): Boolean = value

private fun MutableState<Boolean>.setOtherFlag(next: Boolean) {
    value = next
}
private fun MutableState<String>.currentValue(): String = value

private fun MutableState<() -> Unit>.currentAction(): () -> Unit = value

private fun MutableState<String?>.currentLabel(): String? = value

private fun MutableState<String>.currentHint(): String = value

private fun MutableState<List<TvMenuItem>?>.currentItems(): List<TvMenuItem>? = value

private fun MutableState<Int>.currentIndex(): Int = value

private fun MutableState<Int>.setCurrentIndex(next: Int) {
    value = next
}

private fun MutableState<String>.inputText(): String = value

private fun MutableState<String>.menuKind(): String = value

private fun MutableState<String?>.selectedName(): String? = value

private fun MutableState<String?>.pendingRemove(): String? = value

private fun MutableState<String?>.currentStatus(): String? = value

internal fun MutableState<NavState>.currentNav(): NavState = value

/**
 * The index is reset to 0 so a new list never inherits a focus position from an earlier, possibly
 * longer list.
 */
private fun openChoices(
    kind: MutableState<String>,
    title: MutableState<String>,
    index: MutableState<Int>,
    items: MutableState<List<TvMenuItem>?>,
    heading: String,
    nextKind: String,
    choices: List<TvMenuItem>,
) {
    kind.setMenuKind(nextKind)
    title.setTitle(heading)
    index.setCurrentIndex(0)
    items.setCurrentItems(choices)
}

private fun openPlaylistMenu(
    playlists: State<List<Playlist>>,
    kind: MutableState<String>,
    title: MutableState<String>,
    selected: MutableState<String?>,
    index: MutableState<Int>,
    pendingRemove: MutableState<String?>,
    items: MutableState<List<TvMenuItem>?>,
    id: String,
) {
    // An unknown id returns before any state is touched, so the current menu stays as it was.
    val playlist = playlists.playlistsOf().firstOrNull { it.id == id } ?: return
    kind.setMenuKind("playlist")
    title.setTitle(playlist.name)
    selected.setSelected(playlist.id)
    index.setCurrentIndex(0)
    // Clearing the pending removal here means a confirmation started on one playlist can never let
    // a single Remove press delete another.
    pendingRemove.setText(null)
    val actions = mutableListOf<TvMenuItem>()
    // Use this playlist is listed even for the active playlist; only its label changes, and
    // applyMenu still calls activate when it is chosen.
    actions += TvMenuItem("use", if (playlist.isActive) "Already active" else "Use this playlist")
    actions += TvMenuItem("edit", "Edit")
    // The Servers item is offered only when the playlist type's enum name is XTREAM.
    if (playlist.type.name == "XTREAM") actions += TvMenuItem("servers", "Servers")
    actions += TvMenuItem("manage", "Manage playlist")
    actions += TvMenuItem("refresh", "Refresh")
    actions += TvMenuItem("remove", "Remove")
    items.setCurrentItems(actions)
}

/**
 * Interprets a chosen item by the current menu kind, where most item ids carry a kind prefix that
 * is stripped before parsing. For example, "mv:4" calls setMultiView(4), and "mv:x" falls back to
 * 0.
 */
private fun applyMenu(
    model: SettingsViewModel,
    context: Context,
    onManage: (String) -> Unit,
    kind: MutableState<String>,
    items: MutableState<List<TvMenuItem>?>,
    drives: State<List<RecordDrive>>,
    boxLabel: MutableState<String>,
    boxLinked: State<Boolean>,
    selected: MutableState<String?>,
    renameTarget: MutableState<String?>,
    input: MutableState<String>,
    renameInput: MutableState<String>,
    onEdit: (String) -> Unit,
    serversTarget: MutableState<String?>,
    pendingRemove: MutableState<String?>,
    item: TvMenuItem,
) {
    when (kind.menuKind()) {
        "profile" -> {
            val current = selected.selectedName()
            when (item.id) {
                "rename" -> {
                    renameTarget.setRenameTarget(current)
                    renameInput.setRenameInput(input.inputText())
                }
                "delete" -> if (current != null) model.deleteProfile(current)
            }
        }
        "theme" -> model.setTheme(item.id.removePrefix("theme:"))
        "clock" -> {
            // A clock id that matches no PlayerClockMode name yields null, and the setting is left
            // unchanged.
            val mode = PlayerClockMode.entries.firstOrNull { it.name == item.id.removePrefix("clock:") }
            if (mode != null) model.setPlayerClockMode(mode)
        }
        "mv" -> model.setMultiView(item.id.removePrefix("mv:").toIntOrNull() ?: 0)
        "box" -> {
            val size = item.id.removePrefix("box:")
            // Custom only posts a hint and saves no label; other sizes save the label, then rename
            // the box if it is linked or prompt the user to link it.
            if (size == "custom") {
                model.setStatus("Type a name below, then press Custom name")
            } else {
                boxLabel.setBoxLabel(BoxLabel.save(context.filesDir, size))
                if (boxLinked.isBoxLinked()) model.renameBox(size, context.filesDir) else
                    model.setStatus("This box is $size. Press Link this box")
            }
        }
        "sub" -> model.setSubtitleSize(item.id.removePrefix("sub:"))
        "text" -> model.setTextScale(item.id.removePrefix("text:"))
        "tint" -> model.setTextTint(item.id.removePrefix("tint:"))
        "win" -> model.setEpgWindow(item.id.removePrefix("win:").toIntOrNull() ?: 24)
        "auto" -> model.setEpgRefreshHours(item.id.removePrefix("auto:").toIntOrNull() ?: 24)
        "edge" -> model.setOverscanMode(item.id.removePrefix("edge:"))
        "idle" -> model.setGuideIdleSeconds(item.id.removePrefix("idle:").toIntOrNull() ?: 120)
        "cache" -> if (item.id == "ok") model.clearCache(context)
        "drive" -> if (item.id == "storage:refresh") {
            // Returning early keeps the drive menu open with the same kind, so the refreshed
            // drives can be picked.
            model.refreshDrives(context, true)
            return
        } else if (item.id == "storage:settings") {
            // The list is closed before leaving for device settings, and the return skips the kind
            // reset below.
            items.setCurrentItems(null)
            if (!DeviceSettings.open(context, Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
                model.setStatus("Device storage settings are unavailable")
            return
        } else drives.recordDrivesOf().find { it.id == item.id }?.let {
            if (it.writable) model.setRecordDir(it.path) else model.setStatus("Folder unavailable; saved recording selection unchanged")
        }
        "cloud-confirm" -> if (item.id == "confirm") model.confirmCloudRestore() else model.cancelCloudRestore()
        else -> {
            // Every other kind, including "playlist", treats the item as an action on the selected
            // playlist.
            val name = selected.selectedName()
            when (item.id) {
                "use" -> name?.let(model::activate)
                "edit" -> name?.let(onEdit)
                "servers" -> name?.let { serversTarget.setServersTarget(it) }
                "refresh" -> name?.let(model::refresh)
                "manage" -> name?.let(onManage)
                // The first Remove asks for confirmation; a second Remove on the same playlist deletes it.
                "remove" -> if (pendingRemove.pendingRemove() == name) {
                    // With no selection both values are null and match, so nothing is deleted and
                    // the state is only cleared.
                    name?.let(model::delete)
                    pendingRemove.setText(null)
                    selected.setSelected(null)
                } else {
                    // The return keeps the kind and shows a two-item confirm list. Cancel matches
                    // no branch, so it only closes the list, and the pending name stays until
                    // openPlaylistMenu clears it.
                    pendingRemove.setText(name)
                    items.setCurrentItems(listOf(TvMenuItem("remove", "Confirm remove"), TvMenuItem("cancel", "Cancel")))
                    return
                }
            }
        }
    }
    // Every path that does not return early closes the list and falls back to the playlist menu
    // kind.
    items.setCurrentItems(null)
    kind.setMenuKind("playlist")
}

private fun MutableState<String>.setMenuKind(next: String) {
    value = next
}

private fun MutableState<String>.setTitle(next: String) {
    value = next
}

private fun MutableState<List<TvMenuItem>?>.setCurrentItems(next: List<TvMenuItem>?) {
    value = next
}

private fun State<List<Playlist>>.playlistsOf(): List<Playlist> = value

private fun MutableState<String?>.setSelected(next: String?) {
    value = next
}

private fun MutableState<String?>.setText(next: String?) {
    value = next
}

private fun MutableState<String?>.setRenameTarget(next: String?) {
    value = next
}

private fun MutableState<String>.setRenameInput(next: String) {
    value = next
}

private fun MutableState<String>.setBoxLabel(next: String) {
    value = next
}

private fun State<Boolean>.isBoxLinked(): Boolean = value

private fun State<List<RecordDrive>>.recordDrivesOf(): List<RecordDrive> = value

private fun MutableState<String?>.setServersTarget(next: String?) {
    value = next
}

/**
 * Acts on settings row [i] by its id, for a touch on the row and for OK on ids the screen's own
 * handler leaves to it. Rows with choices open the popup through openChoices, whose kind applyMenu
 * later reads; a playlist row opens the playlist menu; the rest act at once. Parental changes wait
 * in verifyAction until the PIN dialog succeeds.
 */
internal fun onSettingsRowClick(
    i: Int,
    nav: MutableState<NavState>,
    rows: List<SettingsRow>,
    activity: MainActivity?,
    storageSettingsAvailable: Boolean,
    vm: SettingsViewModel,
    ctx: Context,
    onAdd: () -> Unit,
    onManagePlaylist: (String) -> Unit,
    drives: State<List<RecordDrive>>,
    menuKind: MutableState<String>,
    menuTitle: MutableState<String>,
    menuIndex: MutableState<Int>,
    menu: MutableState<List<TvMenuItem>?>,
    recordDir: State<String>,
    boxLabel: MutableState<String>,
    linkSaved: State<Boolean>,
    active: State<Playlist?>,
    clockMode: State<PlayerClockMode>,
    vodPromptEnabled: State<Boolean>,
    pinEditing: MutableState<Boolean>,
    pin: MutableState<String>,
    pinOn: State<Boolean>,
    verifyAction: MutableState<(() -> Unit)?>,
    lists: State<List<Playlist>>,
    menuPlaylistId: MutableState<String?>,
    confirmId: MutableState<String?>,
) {
    // The row takes focus first, so a touch and OK leave the same row focused.
    nav.value = nav.value.copy(pane = NavPane.Content, itemIndex = i)
    val id = rows.getOrNull(i)?.id ?: return
    fun choices(heading: String, kind: String, items: List<TvMenuItem>) =
        openChoices(menuKind, menuTitle, menuIndex, menu, heading, kind, items)
    when {
        id == "exit" -> activity?.exitQ()
        id == "cache" -> choices("Clear cache", "cache", listOf(TvMenuItem("ok", "Clear image cache"), TvMenuItem("cancel", "Cancel")))
        id == "cast" -> if (!DeviceSettings.open(ctx, "com.google.android.settings.CAST_RECEIVER_SETTINGS")) {
            vm.setStatus("Google Cast receiver settings are unavailable")
        }
        id == "net:test" -> vm.testConnection()
        id == "add" -> onAdd()
        id == "refresh" -> vm.refresh()
        // Both act on the active playlist and do nothing without one.
        id == "manage" || id == "hidden" -> active.value?.id?.let(onManagePlaylist)
        id.startsWith("pl:") -> openPlaylistMenu(
            lists, menuKind, menuTitle, menuPlaylistId, menuIndex, confirmId, menu, id.removePrefix("pl:"),
        )
        id == "epg" -> vm.refreshEpg()
        id == "win" -> choices("Guide window", "win", SettingsChoices.epgWindowMenu())
        id == "auto" -> choices("Auto-update", "auto", SettingsChoices.autoUpdateMenu())
        id == "idle" -> choices("Guide timeout", "idle", SettingsChoices.guideIdleMenu())
        id == "text" -> choices("Text size", "text", SettingsChoices.textMenu())
        id == "edge" -> choices("Screen edge", "edge", SettingsChoices.edgeMenu())
        id == "theme" -> choices("Colour scheme", "theme", SettingsChoices.themeMenu())
        id == "tint" -> choices("Text colour", "tint", SettingsChoices.tintMenu())
        id == "clock" -> {
            choices("Fullscreen clock", "clock", SettingsChoices.clockMenu())
            menuIndex.value = PlayerClockMode.entries.indexOf(clockMode.value)
        }
        id == "vodPrompt" -> vm.setVodPromptEnabled(!vodPromptEnabled.value)
        id == "sub" -> choices("Subtitles", "sub", SettingsChoices.subtitleMenu())
        id == "mv" -> choices("Multi-view", "mv", SettingsChoices.multiViewMenu())
        id == "rec:folder" -> {
            choices("RECORDING STORAGE", "drive", RecordingStorageMenu.items(drives.value, storageSettingsAvailable))
            menuIndex.value = RecordingStorageMenu.selectedIndex(drives.value, recordDir.value)
            vm.refreshDrives(ctx)
        }
        id == "mylist:cloud" -> vm.backupCloud(ctx.filesDir)
        id == "mylist:cloud-restore" -> {
            if (!PremiumFeatures.restoreFavourites(PremiumAccess.unlocked(ctx.filesDir))) {
                vm.setStatus("Restoring favourites is part of Premium")
            } else {
                vm.restoreCloud(ctx.filesDir)
            }
        }
        id == "prof:add" -> vm.addProfile()
        id.startsWith("prof:") -> vm.switchProfile(id.removePrefix("prof:"))
        id == "pin:set" -> if (ParentalChanges.requiresPin(pinOn.value, true)) {
            verifyAction.value = {
                pin.value = ""
                pinEditing.value = true
            }
        } else {
            pinEditing.value = true
        }
        id == "pin:off" -> if (ParentalChanges.requiresPin(pinOn.value, true)) {
            verifyAction.value = { vm.clearPin() }
        } else {
            vm.clearPin()
        }
        id == "account:name" -> choices(
            "Box name", "box",
            listOf("Office", "Lounge", "Bedroom", "Kitchen", "Mobile").map { TvMenuItem("box:$it", it) } +
                TvMenuItem("box:custom", "Custom name"),
        )
        id == "account:label" -> {
            if (!BoxLabel.chosen(boxLabel.value)) {
                vm.setStatus("Type a short name, then press Custom name")
            } else {
                boxLabel.value = BoxLabel.save(ctx.filesDir, boxLabel.value)
                if (linkSaved.value) vm.renameBox(boxLabel.value, ctx.filesDir)
                else vm.setStatus("Saved ${boxLabel.value}. Press Link this box")
            }
        }
        id == "update:check" -> vm.checkForUpdate(ctx)
        id == "update:install" -> vm.installUpdate(ctx)
        id == "account:link" -> {
            val name = BoxLabel.load(ctx.filesDir)
            if (!BoxLabel.chosen(name)) vm.setStatus("Pick a box name first") else vm.linkThisBox(name, ctx.filesDir)
        }
    }
}

@Composable
fun AddPlaylistScreen(
    prefill: String?,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    // Forwards prefill and both callbacks to LoginScreen, with false as its first positional
    // argument.
    LoginScreen(false, onDone, onCancel, prefill)
}
