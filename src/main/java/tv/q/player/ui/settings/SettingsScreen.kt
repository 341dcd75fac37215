/*
 * Builds the TV settings screen. It collects the view model's state flows and turns them into a
 * flat list of rows, then shows them in a LazyColumn inside a left-nav frame driven by a D-pad
 * NavState. Activating a row either calls the view model directly or opens a choice menu, and the
 * menu's selection is routed back through the key stored when it opened. PIN changes and locked
 * choices go through an unlock dialog that runs a deferred action only after the PIN validates.
 * While a menu or the PIN dialog is open, navigation changes are dropped, so the focused row stays
 * fixed.
 */
package tv.q.player.ui.settings

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import tv.q.player.MainActivity
import tv.q.player.R
import tv.q.player.account.BoxLabel
import tv.q.player.account.PremiumAccess
import tv.q.player.account.PremiumFeatures
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavLayout
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.clamp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    accent: Accent = DefaultAccent,
    onBack: () -> Unit = {},
    onAdd: () -> Unit = {},
    onManage: (String) -> Unit = {},
    vm: SettingsViewModel = viewModel(),
    activity: MainActivity? = null,
) {
    val context = LocalContext.current
    val space = LocalSpacing.current
    // Each collectAsState subscribes to one view-model flow, so any change recomposes the screen
    // and rebuilds the row list below.
    val playlists = vm.playlists.collectAsState()
    val recentCount = vm.recentCount.collectAsState()
    val drives = vm.drives.collectAsState()
    val selectedDrive = vm.selectedDrive.collectAsState()
    val favouriteCount = vm.favouriteCount.collectAsState()
    val playlistId = vm.selectedPlaylistId.collectAsState()
    val selectedPlaylist = vm.selectedPlaylist.collectAsState()
    val epgWindow = vm.epgWindowHours.collectAsState()
    val autoUpdate = vm.autoUpdate.collectAsState()
    val guideIdle = vm.guideIdleMinutes.collectAsState()
    val clockMode = vm.playerClockMode.collectAsState()
    val multiView = vm.multiViewDefault.collectAsState()
    val vodPromptOn = vm.vodPromptEnabled.collectAsState()
    val subtitleMode = vm.subtitleMode.collectAsState()
    val textScale = vm.textScale.collectAsState()
    val edgeInset = vm.edgeInset.collectAsState()
    val textTint = vm.textTint.collectAsState()
    val theme = vm.theme.collectAsState()
    val profiles = vm.profiles.collectAsState()
    val activeProfile = vm.activeProfile.collectAsState()
    val pinSet = vm.pinSet.collectAsState()
    val listHidden = vm.listHidden.collectAsState()
    val progress = vm.progress.collectAsState()
    val updateState = vm.update.collectAsState()
    val message = vm.message.collectAsState()
    val refreshing = vm.refreshing.collectAsState()
    val epg = vm.epgStatus.collectAsState()
    val status = vm.status.collectAsState()
    // Read from files on every recomposition rather than collected from a flow; the result gates
    // the items RecordingStorageMenu builds for the recording folder.
    val premiumUnlocked = PremiumAccess.unlocked(context.filesDir)
    val pinDraft = remember { mutableStateOf("") }
    // The label is read once from the "q-secure" store and kept for the life of the composition;
    // each later save replaces it with the value BoxLabel.save returns.
    val boxLabel = remember {
        mutableStateOf(BoxLabel.load(File(context.filesDir, "q-secure")))
    }
    val boxLinked = vm.boxLinked.collectAsState()
    // Local dialog state: pinEditing shows the PIN dialog, parentalLocked switches which rows are
    // built, locks and showLocks drive the unlock dialog, and confirmAction holds an action to run
    // once the PIN validates.
    val pinEditing = remember { androidx.compose.runtime.mutableStateOf(false) }
    val parentalLocked = remember { androidx.compose.runtime.mutableStateOf(false) }
    val locks = remember { mutableStateOf(listOf<String>()) }
    val showLocks = remember { mutableStateOf(false) }
    val confirmAction = remember { androidx.compose.runtime.mutableStateOf<(() -> Unit)?>(null) }
    // Keyed on Unit, so it runs once when the screen enters composition; loadAccount gets the same
    // store directory plus the label loaded from it.
    LaunchedEffect(Unit) {
        vm.loadProgress(); vm.loadMessages(); vm.loadStatus(context)
        val store = File(context.filesDir, "q-secure")
        vm.loadAccount(context, store, BoxLabel.load(store))
    }
    // Runs again whenever the selected playlist id changes, so the guide status and hidden
    // channels follow that playlist.
    LaunchedEffect(playlistId.value) {
        vm.loadEpgStatus(); vm.loadHidden()
    }
    val cloudLongLived = rememberTextMenuItem(stringResource(R.string.settings_cloud_long_lived))
    val viewReports = rememberTextMenuItem(stringResource(R.string.settings_view_reports))
    // A separate LaunchedEffect runs in its own coroutine, so sign-in is not ordered after the
    // loads started above.
    LaunchedEffect(Unit) { vm.signIn() }

    // Rebuilt on every recomposition. Row ids are the keys activateRow matches on. With no
    // playlists, only the status row and an add row appear; the final e2e-policy row is added in
    // both branches.
    val rows = buildList {
        if (playlists.value.isEmpty()) { add(SettingsRow("status", status.value.orEmpty(), Toggle, false)); add(SettingsRow("add", "Add playlist", Action, true)) }
        else {
            add(SettingsRow("status", status.value.orEmpty(), Toggle, false))
            if (epg.value != null) add(SettingsRow("epg:status", epg.value!!, Toggle, false))
            progress.value?.let { add(SettingsRow("progress", it, Toggle, false)) }
            if (message.value != null) { add(SettingsRow("message", message.value!!, Toggle, false)); add(SettingsRow("message-clear", "Dismiss message", Action, true)) }
            add(SettingsRow("add", "Add another playlist", Action, true)); add(SettingsRow("manage", "Manage playlists", Action, true))
            add(SettingsRow("rec:folder", "Recording folder", Action, true))
            add(SettingsRow("refresh", if (refreshing.value) "Refreshing" else "Refresh all", Action, true))
            add(SettingsRow("epg", "Refresh guide", Action, true))
            add(SettingsRow("win", "Guide window", Action, true)); add(SettingsRow("auto", "Auto-update", Action, true))
            add(SettingsRow("idle", "Guide timeout", Action, true))
            add(SettingsRow("cache", "Clear image cache", Action, true))
            add(SettingsRow("mv", "Multi-view", Action, true)); add(SettingsRow("clock", "Fullscreen clock", Action, true)); add(SettingsRow("vodPrompt", "Choose Favourites or Search after movies", Toggle, vodPromptOn.value))
            add(SettingsRow("sub", "Subtitles", Action, true))
            add(SettingsRow("text", "Text size", Action, true)); add(SettingsRow("edge", "Screen edge", Action, true)); add(SettingsRow("theme", "Colour scheme", Action, true)); add(SettingsRow("tint", "Text colour", Action, true))
            add(SettingsRow("net:test", "Test playlist connection", Action, true))
            add(SettingsRow("hidden", "Hidden channels", Action, true))
            // Profile rows appear only when there is more than one profile, and the active one is
            // marked by id. For example, profiles A and B with B active give "A" and "B  ✓".
            if (profiles.value.size > 1) profiles.value.forEach { add(SettingsRow("prof:${it.id}", if (it.id == activeProfile.value?.id) "${it.name}  ✓" else it.name, Action, true)) }
            add(SettingsRow("prof:add", "Add profile", Action, true))
            add(SettingsRow("pin:set", if (pinSet.value) "Change parental PIN" else "Set parental PIN", Action, true))
            if (pinSet.value) add(SettingsRow("pin:off", "Remove parental PIN", Action, true))
            // The toggle shows PremiumAccess.currentAt for the q-secure store at the BootClock
            // time, evaluated again on each recomposition.
            add(SettingsRow("idsrv:element", "Verified device ownership", Toggle, PremiumAccess.currentAt(File(context.filesDir, "q-secure"), BootClock.currentTimeMillis())))
            val pin = pinDraft.value
            // One dot per typed digit, so a draft of "1234" shows as four dots. The row appears
            // only when not locked and a PIN either exists or is being entered.
            if (!parentalLocked.value && (pinSet.value || pinEditing.value)) add(SettingsRow("idsrv:pin:value", "\u25cf".repeat(pin.length), Numeric, true))
            // Added only while parentalLocked is true. The id idsrv:pin:value is reused here with
            // a plain label instead of dots.
            if (parentalLocked.value) {
                add(SettingsRow("idsrv:pin:value", "Parental PIN", Action, true))
                add(SettingsRow("account:locktv", "Lock the TV now", Action, true))
                add(SettingsRow("wifi", "Wi-Fi settings", Action, true))
                add(SettingsRow("audio", "Audio settings", Action, true))
                PermissionAction.openSettings(context)?.let { add(SettingsRow("permission", stringResource(it), Action, true)) }
                add(SettingsRow("update:check", "Check for updates", Action, true))
                if (updateState.value.apkReady) add(SettingsRow("update:install", "Install downloaded update", Action, true))
            }
            if (pinEditing.value) add(SettingsRow("pin:save", "Save PIN", Action, true))
        }
        add(SettingsRow("e2e-policy", E2eBuildPolicy.exitLabel(), Action, true))
    }
    // activateRow and the LazyColumn both index this one list, so a focused index refers to the
    // same row in both.
    val rowList = rows.toList()

    // Shared choice-menu state: choiceKey records which row opened the menu so the selection
    // handler can route the result, and a non-null choiceItems means the menu is showing.
    val choiceTitle = remember { androidx.compose.runtime.mutableStateOf("") }
    val choiceKey = remember { androidx.compose.runtime.mutableStateOf("") }
    val choiceIndex = remember { androidx.compose.runtime.mutableStateOf(0) }
    val choiceItems = remember { androidx.compose.runtime.mutableStateOf<List<TvMenuItem>?>(null) }
    val playlistTitle = remember { androidx.compose.runtime.mutableStateOf("") }
    val playlistKey = remember { androidx.compose.runtime.mutableStateOf("") }

    // Resets the highlight to the first entry; callers that need the current value preselected
    // overwrite choiceIndex afterwards, as rec:folder and clock do.
    fun openChoices(heading: String, prefix: String, choices: List<TvMenuItem>) {
        choiceTitle.value = heading
        choiceKey.value = prefix
        choiceIndex.value = 0
        choiceItems.value = choices
    }
    // The layout is sized to the current row count. Clamping on every recomposition keeps
    // itemIndex in range as rows come and go; for example, dismissing a message removes two rows.
    val layout = NavLayout(rowList.size)
    // Created once; actionTop is true only when an activity was passed in.
    val nav = remember { androidx.compose.runtime.mutableStateOf(NavState(trapTop = true, actionTop = activity != null)) }
    nav.value = clamp(nav.value, layout)

    // Runs the action of the focused settings row.
    fun activateRow() {
        // An out-of-range index does nothing. The first matching branch wins, so exact ids such as
        // prof:add have to be tested before the prof: prefix branch.
        val row = rowList.getOrNull(nav.value.itemIndex) ?: return
        when {
            row.id == "e2e-policy" -> activity?.exitQ()
            row.id == "rec:folder" -> {
                // The menu opens first, then choiceIndex moves to the current drive, then drives
                // are refreshed; the items shown are the drive list as it stood when the menu
                // opened.
                openChoices("Save to", "drive", RecordingStorageMenu.items(drives.value, premiumUnlocked))
                choiceIndex.value = RecordingStorageMenu.selectedIndex(drives.value, selectedDrive.value)
                vm.refreshDrives(context)
            }
            row.id == "account:name" -> openChoices(
                "Box name", "box",
                listOf("Office", "Lounge", "Bedroom", "Kitchen", "Mobile").map { TvMenuItem("box:$it", it) } + TvMenuItem("box:custom", "Custom name"),
            )
            row.id.startsWith("account:preset:") -> {
                val name = row.id.removePrefix("account:preset:")
                boxLabel.value = BoxLabel.save(context.filesDir, name)
                // A linked box is renamed through the view model; an unlinked one only gets a
                // status prompt to link it.
                if (boxLinked.value) vm.renameBox(name, context.filesDir) else vm.setStatus("This box is $name. Press Link this box")
            }
            row.id == "account:label" -> {
                if (!BoxLabel.chosen(boxLabel.value)) {
                    vm.setStatus("Type a short name, then press Custom name")
                } else {
                    boxLabel.value = BoxLabel.save(context.filesDir, boxLabel.value)
                    if (boxLinked.value) vm.renameBox(boxLabel.value, context.filesDir) else vm.setStatus("Saved ${boxLabel.value}. Press Link this box")
                }
            }
            row.id == "update:check" -> vm.checkForUpdate(context)
            row.id == "update:install" -> vm.installUpdate(context)
            row.id == "account:link" -> {
                val name = BoxLabel.load(context.filesDir)
                // The name is read again from storage, and linking is refused until
                // BoxLabel.chosen accepts it.
                if (!BoxLabel.chosen(name)) vm.setStatus("Pick a box name first") else vm.linkThisBox(name, context.filesDir)
            }
            row.id == "mylist:cloud" -> vm.backupCloud(context.filesDir)
            row.id == "mylist:cloud-restore" -> {
                // Premium is checked again from files at the moment of the press, not taken from
                // the value read during composition.
                if (!PremiumFeatures.restoreFavourites(PremiumAccess.unlocked(context.filesDir))) {
                    vm.setStatus("Restoring favourites is part of Premium")
                } else {
                    vm.restoreCloud(context.filesDir)
                }
            }
            row.id == "cast" -> {
                // When DeviceSettings.open returns false, a status message is shown instead.
                if (!DeviceSettings.open(context, "com.google.android.settings.CAST_RECEIVER_SETTINGS")) {
                    vm.setStatus("Google Cast receiver settings are unavailable")
                }
            }
            row.id == "add" -> onAdd()
            row.id == "refresh" -> vm.refresh()
            // Does nothing when no playlist is selected.
            row.id == "manage" -> selectedPlaylist.value?.id?.let { onManage(it) }
            row.id == "epg" -> vm.refreshEpg()
            row.id == "win" -> openChoices("Guide window", "win", SettingsChoices.epgWindowMenu())
            row.id == "auto" -> openChoices("Auto-update", "auto", SettingsChoices.autoUpdateMenu())
            row.id == "idle" -> openChoices("Guide timeout", "idle", SettingsChoices.guideIdleMenu())
            row.id == "cache" -> openChoices("Clear cache", "cache", listOf(TvMenuItem("ok", "Clear image cache"), TvMenuItem("cancel", "Cancel")))
            row.id == "mv" -> openChoices("Multi-view", "mv", SettingsChoices.multiViewMenu())
            row.id == "clock" -> {
                openChoices("Fullscreen clock", "clock", SettingsChoices.clockMenu())
                // Preselects the current mode by its position in PlayerClockMode.entries.
                choiceIndex.value = PlayerClockMode.entries.indexOf(clockMode.value)
            }
            // Flips the setting directly, without opening a menu.
            row.id == "vodPrompt" -> vm.setVodPromptEnabled(!vodPromptOn.value)
            row.id == "sub" -> openChoices("Subtitles", "sub", SettingsChoices.subtitleMenu())
            row.id == "text" -> openChoices("Text size", "text", SettingsChoices.textMenu())
            row.id == "edge" -> openChoices("Screen edge", "edge", SettingsChoices.edgeMenu())
            row.id == "theme" -> openChoices("Colour scheme", "theme", SettingsChoices.themeMenu())
            row.id == "tint" -> openChoices("Text colour", "tint", SettingsChoices.tintMenu())
            row.id == "net:test" -> vm.testConnection()
            row.id == "prof:add" -> vm.addProfile()
            // prof:add is matched above, so this branch only receives profile ids; for example,
            // "prof:7" switches to profile "7".
            row.id.startsWith("prof:") -> vm.switchProfile(row.id.removePrefix("prof:"))
            row.id.startsWith("theme:") -> vm.setTheme(row.id.removePrefix("theme:"))
            // SettingsPinFlow uses the editing flag and the draft to decide whether this press
            // starts editing, saves the draft, or rejects it.
            row.id == "pin:set" -> when (SettingsPinFlow.action(pinEditing.value, pinDraft.value)) {
                SettingsPinAction.Edit -> {
                    // When a PIN is required, starting the edit is stored in confirmAction and
                    // only happens after the unlock dialog validates; the draft is also cleared so
                    // earlier digits are not carried over.
                    if (ParentalChanges.requiresPin(pinSet.value, true)) {
                        confirmAction.value = {
                            pinDraft.value = ""
                            pinEditing.value = true
                        }
                    } else {
                        pinEditing.value = true
                    }
                }
                SettingsPinAction.Save -> {
                    vm.setPin(pinDraft.value)
                    pinEditing.value = false
                }
                // Shown when SettingsPinFlow reports the draft as invalid.
                SettingsPinAction.Invalid -> vm.setStatus("Enter a 4\u20136 digit PIN")
            }
            row.id == "pin:off" -> {
                // Removing the PIN follows the same rule: it is deferred behind PIN validation
                // when ParentalChanges requires it.
                if (ParentalChanges.requiresPin(pinSet.value, true)) {
                    confirmAction.value = { vm.clearPin() }
                } else {
                    vm.clearPin()
                }
            }
            row.id == "hidden" -> selectedPlaylist.value?.id?.let { onManage(it) }
            row.id.startsWith("pl:") -> openPlaylistMenu(row.id.removePrefix("pl:"))
        }
    }

    val listState = rememberLazyListState()
    // Back is consumed only while focus is in the sidebar, where it moves focus out; otherwise
    // other back handlers receive it.
    BackHandler(enabled = nav.value.inSidebar) { nav.value = nav.value.copy(inSidebar = false) }
    // The title is lazy item 0, so row i is lazy item i + 1; scrolling to itemIndex brings the
    // item just above the focused row to the start.
    LaunchedEffect(nav.value.itemIndex, nav.value.inSidebar) { if (nav.value.inSidebar) listState.animateScrollToItem(nav.value.itemIndex) }
    val dialogY = remember { androidx.compose.runtime.mutableFloatStateOf(-1f) }

    // Navigation changes are ignored while a choice menu or PIN entry is open, and each accepted
    // change is clamped to the current layout.
    TvLeftNavFrame(
        accent = accent,
        nav = nav.value,
        onNavChange = { if (choiceItems.value == null && !pinEditing.value) nav.value = clamp(it, layout) },
        onActivateFocused = { activateRow() },
        onOpenMain = {},
        onBack = onBack,
        dialogActive = choiceItems.value != null || pinEditing.value,
    ) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().background(Color.Black), contentPadding = PaddingValues(space.lg), verticalArrangement = Arrangement.spacedBy(space.xs)) {
            item { Text(stringResource(R.string.settings_title), color = accent.bright, style = MaterialTheme.typography.titleLarge) }
            itemsIndexed(rowList) { index, row -> SettingRow(row.label, row.value, row.kind, row.enabled, accent, nav.value.inSidebar && nav.value.itemIndex == index) { activateRow() }.ownTvDpadY(dialogY) }
        }
    }

    // Submitting closes the dialog and saves the draft; cancelling closes it and asks the view
    // model to clear the draft.
    if (pinEditing.value) TvPinDialog.Settings(pinDraft, "Enter PIN", accent, onSubmit = { pinEditing.value = false; vm.setPin(pinDraft.value) }, onCancel = { pinEditing.value = false; pinDraft.value = ""; vm.clearPinDraft() })

    // The first callback stores the highlighted index and closes the menu. A selection also clears
    // choiceItems before routing, so a handler can open another dialog.
    if (choiceItems.value != null) TvMenuDialog.Settings(choiceTitle.value, choiceItems.value!!, choiceIndex, accent, { choiceIndex.value = it; choiceItems.value = null }) { item ->
        choiceItems.value = null
        // Cancel and close end here without changing anything.
        if (item.id == "cancel" || item.id == "close") return@Settings
        // While locked, guide window and timeout choices, box names and the standby item are not
        // applied: ParentalChanges.unlock records the menu key in locks and the unlock dialog
        // opens instead.
        if (parentalLocked.value && (choiceKey.value in listOf("win", "idle") || item.id.startsWith("box:") || item.id == "e2e-standby-power-down") && (item.id !in setOf("box:custom", "cancel") || choiceKey.value == "box")) { locks.value = ParentalChanges.unlock(locks.value, choiceKey.value); showLocks.value = true; return@Settings }
        // Routes by the key that opened the menu, stripping that prefix from the item id. For
        // example, "idle:30" becomes 30 through toInt and "text:1.2" becomes 1.2f. The box Custom
        // name item opens the PIN entry dialog with an empty draft.
        when (choiceKey.value) { "drive" -> vm.selectRecordingSlot(item.id.removePrefix("rec:"), context); "win" -> vm.setEpgWindow(item.id.removePrefix("win:")); "auto" -> vm.setAutoUpdate(item.id.removePrefix(  "auto:")); "mv" -> vm.setMultiViewDefault(item.id.removePrefix("mv:")); "idle" -> vm.setGuideIdleMinutes(item.id.removePrefix("idle:").toInt()); "box" -> if (item.id == "box:custom") { pinEditing.value = true; pinDraft.value = "" } else { val dir = context.filesDir; boxLabel.value = BoxLabel.save(dir, item.id.removePrefix("box:")); if (boxLinked.value) vm.renameBox(item.id.removePrefix("box:"), dir) else vm.setStatus("This box is ${item.id.removePrefix("box:")}. Press Link this box") }; "cache" -> if (item.id == "ok") vm.clearCache(); "clock" -> vm.setPlayerClockMode(item.id.removePrefix(  "clock:")); "vodPrompt" -> vm.setVodPromptEnabled(item.id == "vodPrompt:on"); "sub" -> vm.setSubtitleMode(item.id.removePrefix("sub:")); "text" -> vm.setTextScale(item.id.removePrefix("text:").toFloat()); "edge" -> vm.setEdgeInset(item.id.removePrefix("edge:").toInt()); "theme" -> vm.setTheme(item.id.removePrefix("theme:")); "tint" -> vm.setTextTint(item.id.removePrefix(  "tint:")); "pl" -> playlistId.value?.let { when (item.id) { "pl:epg" -> vm.refreshEpg(it); "pl:epg-cancel" -> vm.cancelEpg(it); "pl:recs" -> vm.refresh(it); "pl:manage" -> onManage(it); "pl:edit" -> onAdd(); "pl:delete" -> vm.delete(it) } } }
    }
    // A successful unlock calls setParentalLocked(false), flips the local parentalLocked flag,
    // clears the recorded locks and closes the dialog.
    if (showLocks.value) TvUnlockDialog.Settings(onValidate = { vm.validatePin(it) }, onUnlocked = { vm.setParentalLocked(false); parentalLocked.value = !parentalLocked.value; locks.value = emptyList(); showLocks.value = false }, onDismiss = { showLocks.value = false })
    // The action is taken and confirmAction cleared before invoking it, so the dialog closes even
    // if the action sets state that would recompose it.
    if (confirmAction.value != null) TvUnlockDialog.Settings(onValidate = { vm.validatePin(it) }, onUnlocked = { val action = confirmAction.value; confirmAction.value = null; action?.invoke() }, onDismiss = { confirmAction.value = null })
}
