/*
 * Renders the TV settings screen, turning many view-model flows into Compose state and building
 * the active section's rows through settingsRows. Focus moves through three panes held in
 * NavState: the hub bar, the category list and the content rows. TvNavFrame sends every key to the
 * lambdas passed here. An open popup menu takes keys first, then the hub and category rules apply,
 * and OK on a content row acts on that row's id. The popup serves three uses (playlist actions,
 * recording drive picker, cloud-restore confirmation), chosen by menuKind. Parental changes park a
 * lambda in verifyAction, which runs only after the PIN dialog succeeds.
 */
package tv.q.player.ui.settings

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
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import tv.q.player.MainActivity
import tv.q.player.account.BoxLabel
import tv.q.player.data.library.MyListBackupCodec
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.data.profile.ProfileDesk
import tv.q.player.player.ProgrammeReminder
import tv.q.player.player.StorageReport
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.components.DeskHubRow
import tv.q.player.ui.components.Hub
import tv.q.player.ui.components.QField
import tv.q.player.ui.input.listsFollowFinger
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
import tv.q.player.ui.theme.localQ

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
    val lists by vm.playlists.collectAsStateWithLifecycle()
    val status by vm.status.collectAsStateWithLifecycle()
    val linkSaved by vm.linkSaved.collectAsStateWithLifecycle()
    val linkCode by vm.linkCode.collectAsStateWithLifecycle()
    val updateReady by vm.updateReady.collectAsStateWithLifecycle()
    val updateTrailing by vm.updateTrailing.collectAsStateWithLifecycle()
    val pinOn by vm.pinOn.collectAsStateWithLifecycle()
    val themeId by vm.themeId.collectAsStateWithLifecycle()
    val hidden by vm.hidden.collectAsStateWithLifecycle()
    val subtitleSize by vm.subtitleSize.collectAsStateWithLifecycle()
    val textScale by vm.textScale.collectAsStateWithLifecycle()
    val overscan by vm.overscan.collectAsStateWithLifecycle()
    val epgWindow by vm.epgWindow.collectAsStateWithLifecycle()
    val epgRefreshH by vm.epgRefreshHours.collectAsStateWithLifecycle()
    val multiView by vm.multiView.collectAsStateWithLifecycle()
    val recordDir by vm.recordDir.collectAsStateWithLifecycle()
    val clockMode by vm.playerClockMode.collectAsStateWithLifecycle()
    // Standby dimming counts as on for every clock mode except OFF, so the rows show one switch
    // derived from the clock mode.
    val standbyDimOn = clockMode != PlayerClockMode.OFF
    val vodPromptEnabled by vm.vodPromptEnabled.collectAsStateWithLifecycle()
    val guideIdleSeconds by vm.guideIdleSeconds.collectAsStateWithLifecycle()
    val active by vm.active.collectAsStateWithLifecycle()
    val profilesRaw by vm.profilesRaw.collectAsStateWithLifecycle()
    val activeProfileId by vm.activeProfileId.collectAsStateWithLifecycle()
    val textTintId by vm.textTint.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val drives by vm.recordDrives.collectAsStateWithLifecycle()
    val scanningDrives by vm.scanningDrives.collectAsStateWithLifecycle()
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
    // ON_RESUME picks up storage mounted while the screen was paused.
    DisposableEffect(lifecycleOwner, ctx) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refreshDrives(ctx)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Runs once on first composition and again whenever the recording folder changes, so drive
    // state follows a new selection.
    LaunchedEffect(recordDir) { vm.refreshDrives(ctx) }

    // ── UI-only transient state ─────────────────────────────────────────────
    var pin by remember { mutableStateOf("") }
    var pinEditing by remember { mutableStateOf(false) }
    var labelEditing by remember { mutableStateOf(false) }
    // The label is read from disk only on first composition. Later edits live in this state until
    // BoxLabel.save writes them.
    var boxLabel by remember { mutableStateOf(BoxLabel.load(ctx.filesDir)) }
    // Action that runs once the parental PIN has been verified.
    var verifyAction by remember { mutableStateOf<(() -> Unit)?>(null) }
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
    var profileEditId by remember { mutableStateOf<String?>(null) }
    var profileEditName by remember { mutableStateOf("") }
    val pinFocus = remember { FocusRequester() }
    // A non-null list means the popup is open with these entries. menuIndex is the focused entry,
    // and menuKind decides what choosing one does.
    var menu by remember { mutableStateOf<List<TvMenuItem>?>(null) }
    var menuIndex by remember { mutableStateOf(0) }
    var menuTitle by remember { mutableStateOf("PLAYLIST") }
    var menuKind by remember { mutableStateOf("playlist") }   // "playlist" | "drive" | "cloud-confirm"
    var confirmId by remember { mutableStateOf<String?>(null) }
    // Holds the playlist the playlist menu was opened for, because applyMenu runs after the
    // focused row may have changed.
    var menuPlaylistId by remember { mutableStateOf<String?>(null) }
    // A non-null id shows the manual server controls for that playlist. Their close callback
    // resets it to null.
    var serverPlaylistId by remember { mutableStateOf<String?>(null) }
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
    var nav by remember {
        mutableStateOf(NavState(pane = NavPane.Categories, hubIndex = Hub.bar.indexOf(Hub.Settings)))
    }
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
        val playlistId = menuPlaylistId
        menu = null
        when (menuKind) {
            "drive" -> drives.firstOrNull { it.id == item.id }?.let { vm.setRecordDir(it.path) }
            "playlist" -> when (item.id) {
                "edit" -> playlistId?.let(onEdit)
                "manage" -> playlistId?.let(onManagePlaylist)
                "server" -> serverPlaylistId = playlistId
                "delete" -> confirmId = playlistId
            }
        }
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
                id == "s0:add" -> onAdd()
                id == "rec:drive" -> {
                    menuKind = "drive"
                    menuTitle = "RECORDING STORAGE"
                    menu = RecordingStorageMenu.items(drives, storageSettingsAvailable)
                    menuIndex = RecordingStorageMenu.selectedIndex(drives, recordDir)
                }
                // With a PIN already set, editing it starts only after the current PIN is
                // verified.
                id == "parental:pin" -> if (pinOn) verifyAction = { pinEditing = true } else pinEditing = true
                id == "about:label" -> labelEditing = true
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
        {
            // Opens the playlist action menu only when the content pane's focused row id matches a
            // playlist. Any pending delete confirmation is cleared and focus starts on Edit.
            val id = rows.getOrNull(nav.itemIndex)?.id
            val playlist = lists.firstOrNull { it.id == id }
            if (nav.pane == NavPane.Content && playlist != null) {
                confirmId = null
                menuPlaylistId = playlist.id
                menuKind = "playlist"
                menuTitle = "PLAYLIST"
                menuIndex = 0
                menu = listOf(
                    TvMenuItem("edit", "Edit"),
                    TvMenuItem("manage", "Manage"),
                    TvMenuItem("server", "Server"),
                    TvMenuItem("delete", "Delete"),
                )
            }
        },
        onDpadKey = key@{ dpad ->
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
        modal = menu != null,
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
                            itemsIndexed(rows, key = { _, r -> r.id }) { _, row ->
                                Box {
                                    SettingsRow(row, showChevron = true)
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
                hint = hint,
                onIndexChange = { menuIndex = it },
            )
        }
    }
}
