/*
 * Backs the settings screen. Repository and settings-store flows are mirrored as StateFlows, and
 * every action runs as a coroutine in viewModelScope. Almost every action reports progress and
 * outcome through the one shared status flow, so whichever action wrote last decides the message
 * on screen. File access, network calls and drive scans run on the IO dispatcher, and state flows
 * are written back from the launching coroutine. Two actions depend on earlier steps:
 * installUpdate uses the release that checkForUpdate remembered, and a cloud restore waits in
 * pendingRestore until it is confirmed or cancelled.
 */
package tv.q.player.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.q.player.account.BoxLabel
import tv.q.player.data.model.LineBudget
import tv.q.player.data.model.Playlist
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.profile.ProfileDesk
import tv.q.player.data.repo.CatalogProgress
import tv.q.player.data.repo.PlaylistEdit
import tv.q.player.data.repo.QRepository
import tv.q.player.player.RecordDrive
import tv.q.player.update.AppUpdateClient
import tv.q.player.update.AppUpdateOffer

class SettingsViewModel(
    internal val repo: QRepository,
    private val settings: SettingsStore,
) : ViewModel() {
    /**
     * With WhileSubscribed(5000), upstream collection stops five seconds after the last collector
     * leaves, so a short gap between collectors does not restart it. The third argument of each
     * stateIn is the value the screen sees before the first upstream emission.
     */
    val playlists = repo.playlistList.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * All actions share this message; null means no message, and each write replaces the previous
     * one.
     */
    val status = MutableStateFlow<String?>(null)
    val loadStatus = repo.loadStatus.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val catalogProgress = repo.catalogProgress.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CatalogProgress())
    val pinOn = settings.parentalEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val themeId = settings.themeId.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "midnight")
    val hidden = repo.hiddenCategories.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Merges the live, movie and series category lists into one id-to-name map through
     * buildCategoryNames. A series name wins over a movie or live name that has the same id.
     */
    val catNames = combine(repo.liveCategories, repo.movieCategories, repo.seriesCategories) { live, movies, series ->
        buildCategoryNames(live, movies, series)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())
    val subtitleSize = settings.subtitleSize.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "normal")
    val textScale = settings.textScale.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "normal")
    val overscan = settings.overscanMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "fit")
    val epgWindow = settings.epgWindowHours.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 24)
    val epgRefreshHours = settings.epgRefreshHours.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 24)
    val multiView = settings.multiViewScreens.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val recordDir = settings.recordDirPath.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    /**
     * Filled by refreshDrives. It changes only when a scan finishes and is still the newest scan.
     */
    val recordDrives = MutableStateFlow<List<RecordDrive>>(emptyList())
    val scanningDrives = MutableStateFlow(false)
    val playerClockMode = settings.playerClockMode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PlayerClockMode.TIME)
    val vodPromptEnabled =
        settings.vodPromptEnabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    val guideIdleSeconds =
        settings.guideIdleSeconds.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 120)
    val active: StateFlow<Playlist?> = repo.activePlaylist.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val textTint = settings.textTint.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "light")
    val profilesRaw = settings.profilesRaw.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val activeProfileId = settings.activeProfileId.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "1")

    /** True once this box has been linked to an account. */
    val linkSaved = MutableStateFlow(false)

    /** Pairing code shown while waiting for the user to approve, or null. */
    val linkCode = MutableStateFlow<String?>(null)
    /**
     * True only when the last update check chose Download.
     */
    val updateReady = MutableStateFlow(false)
    val updateTrailing = MutableStateFlow("Not checked")
    /**
     * Set by checkForUpdate and read by installUpdate. Null means there is no release to install.
     */
    private var pendingRelease: AppUpdateOffer.Release? = null
    /**
     * Raised by every refreshDrives call so that only the newest scan may publish. For example,
     * scan A takes 1 and scan B takes 2. If A finishes after B, 1 != 2, so A's drives, messages
     * and finally step are all ignored.
     */
    private var driveScanGeneration = 0
    /**
     * A restore waiting for the user to confirm it. Null means no restore prompt is showing.
     */
    val pendingRestore = MutableStateFlow<QRepository.MyListRestoreTicket?>(null)

    fun refreshDrives(context: Context, announce: Boolean = false) {
        val generation = ++driveScanGeneration
        // Only the application context is passed to the background scan, so the coroutine does not
        // hold on to the context the caller passed in.
        val app = context.applicationContext
        viewModelScope.launch {
            scanningDrives.value = true
            try {
                val drives = withContext(Dispatchers.IO) { refreshDrivesFound(app, this@SettingsViewModel) }
                if (generation == driveScanGeneration) {
                    recordDrives.value = drives
                    if (announce) status.value = "Storage refreshed"
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not report a cancelled
                // scan as a storage failure.
                throw error
            } catch (_: Exception) {
                if (generation == driveScanGeneration) status.value = "Could not refresh mounted storage"
            } finally {
                // The scanning flag is cleared after success, failure or cancellation, but only by
                // the newest scan, so an older scan cannot hide a scan that is still running.
                if (generation == driveScanGeneration) scanningDrives.value = false
            }
        }
    }

    /**
     * Hands the work to the top-level refreshLink together with this view model, which gives it access to
     * the public flows.
     */
    fun refreshLink(filesDir: File): Job =
        viewModelScope.launch { tv.q.player.ui.settings.refreshLink(this@SettingsViewModel, filesDir) }

    fun renameBox(deviceName: String, filesDir: File): Job =
        viewModelScope.launch {
            // The stored box token decides whether the box is linked. With no token the name
            // cannot reach the account, so the user is asked to link first.
            val token = withContext(Dispatchers.IO) { renameBoxToken(filesDir) }
            if (token == null) {
                status.value = "This box is $deviceName. Press Link this box"
                return@launch
            }
            // A failed rename on the website undoes nothing on the box; it only changes the
            // message.
            val renamed = runCatching { withContext(Dispatchers.IO) { renameBoxOk(token, deviceName) } }
            status.value =
                if (renamed.isSuccess) "This box is now $deviceName on your account"
                else "Name saved here. The website did not update"
        }

    fun checkForUpdate(context: Context): Job =
        viewModelScope.launch {
            status.value = "Checking for an update"
            // Any fetch failure turns into a null release, which decide receives as if no release
            // were published.
            val release = runCatching { withContext(Dispatchers.IO) { fetchUpdateRelease() } }.getOrNull()
            // Picks one of four actions from its arguments. The when below maps each action to a
            // trailing label, and Download falls back to "Ready" when there is no version name.
            val action = AppUpdateOffer.decide(
                68,
                release,
                AppUpdateClient.fromPlay(context),
                false,
            )
            // The release is remembered whatever the action is.
            pendingRelease = release
            updateReady.value = action == AppUpdateOffer.Action.Download
            updateTrailing.value = when (action) {
                AppUpdateOffer.Action.Download -> release?.versionName ?: "Ready"
                AppUpdateOffer.Action.Current -> "Up to date"
                AppUpdateOffer.Action.PlayStore -> "Play Store"
                AppUpdateOffer.Action.Unavailable -> "None published"
            }
            // The final text comes from AppUpdateOffer.status, which is given the version string,
            // the release and the chosen action.
            status.value = AppUpdateOffer.status("1.0.63", release, action)
        }

    fun installUpdate(context: Context): Job =
        viewModelScope.launch {
            // If no check has stored a release, the coroutine ends without touching status.
            val release = pendingRelease ?: return@launch
            status.value = "Downloading update"
            // A thrown error and a null result both end with the mismatch message, and no install
            // is attempted.
            val file = runCatching { withContext(Dispatchers.IO) { downloadUpdate(release, context) } }.getOrNull()
            if (file == null) {
                status.value = "Update did not match. Nothing was installed"
                return@launch
            }
            status.value = "Confirm the install on the next screen"
            // A failure to launch the installer only changes the status text.
            runCatching { AppUpdateClient.install(context, file) }
                .onFailure { status.value = "Could not open the installer" }
        }

    /**
     * Start the in-app device pairing: request a code, show it, wait for the user to approve on the
     * website, and store the box token.
     */
    fun linkThisBox(deviceName: String, filesDir: File): Job =
        viewModelScope.launch {
            // Stops a second pairing from starting while the box is already linked or a code is on
            // screen, so repeated presses do not open parallel pairings.
            if (linkSaved.value || !linkCode.value.isNullOrBlank()) return@launch
            // If the pairing request cannot be made, the coroutine stops before any code is shown.
            val pairing = runCatching { withContext(Dispatchers.IO) { startPairing(deviceName) } }
                .getOrElse {
                    status.value = "Could not reach pairing.example"
                    return@launch
                }
            linkCode.value = pairing.userCode
            status.value = "Code ${pairing.userCode}. Enter it at pairing.example/link"
            // pairingToken waits for the user's approval. Any failure becomes null and is treated
            // the same as an expired code.
            val token = runCatching { withContext(Dispatchers.IO) { pollPairingToken(pairing) } }
                .getOrElse { null }
            if (token != null) {
                val saved = runCatching { withContext(Dispatchers.IO) { saveDeviceToken(filesDir, token) } }
                if (saved.isFailure) {
                    linkCode.value = null
                    status.value = "Could not save the link on this box. Try Link this box again"
                    return@launch
                }
                linkSaved.value = true
                // The code is cleared in both branches, so after success or expiry the guard above
                // lets a new pairing start.
                linkCode.value = null
                status.value = "You're linked as $deviceName"
                // rememberPremium runs only after the linked state and message are published.
                withContext(Dispatchers.IO) { rememberPremium(filesDir) }
            } else {
                linkCode.value = null
                status.value = "Code expired. Try Link this box again"
            }
        }

    /** Back up this box's favourites to the linked account. */
    fun backupCloud(filesDir: File): Job =
        viewModelScope.launch {
            val token = withContext(Dispatchers.IO) { renameBoxToken(filesDir) }
            // A blank token counts as not linked, the same as a missing one.
            if (token.isNullOrBlank()) {
                status.value = "Link your Q Player account first"
                return@launch
            }
            // A null export is treated as having no playlist to back up.
            val localBackup = repo.exportMyListBackup()
            if (localBackup == null) {
                status.value = "Log in to a playlist first"
                return@launch
            }
            runCatching {
                val name = withContext(Dispatchers.IO) { loadBoxLabel(filesDir) }
                // error("label") throws with the message "label". onFailure matches that message
                // to show the label hint, and every other failure shows the generic account
                // message.
                if (!BoxLabel.isValid(name)) error("label")
                withContext(Dispatchers.IO) { saveBackupFavourites(token, localBackup, name) }
            }
                .onSuccess { status.value = "Favourites saved to this box label" }
                .onFailure {
                    status.value = if (it.message == "label") "Set a box label first, such as Office"
                    else "Could not save to your account"
                }
        }

    /**
     * Hands the work to the top-level restoreCloud with this view model. The user's answer then arrives
     * through confirmCloudRestore or cancelCloudRestore, which act on pendingRestore.
     */
    fun restoreCloud(filesDir: File): Job =
        viewModelScope.launch { tv.q.player.ui.settings.restoreCloud(filesDir, this@SettingsViewModel) }

    fun cancelCloudRestore() { pendingRestore.value = null }

    fun confirmCloudRestore(): Job =
        viewModelScope.launch {
            val ticket = pendingRestore.value ?: return@launch
            // The ticket is cleared before restoring. This closes the prompt, and a second confirm
            // finds null and does nothing.
            pendingRestore.value = null
            try {
                // On success, the message shown is the text that the repository returns.
                status.value = repo.restoreMyListBackup(ticket)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                status.value = "Could not restore My Q. Try again after checking the playlist and account."
            }
        }
    fun setStatus(message: String?) { status.value = message }
    fun setTheme(id: String): Job = viewModelScope.launch { settings.setTheme(id) }
    fun activate(id: String): Job = viewModelScope.launch { repo.activate(id) }
    fun delete(id: String): Job = viewModelScope.launch { repo.deletePlaylist(id) }

    fun refresh(id: String? = null): Job =
        viewModelScope.launch {
            status.value = "Loading channels…"
            // A thrown error and a failed refresh result are reported the same way.
            val result = runCatching { repo.refresh(id) }.getOrElse { Result.failure(it) }
            // For example, a failure with the message "Bad login" shows "Bad login", and a failure
            // without a message shows "Failed".
            status.value =
                if (result.isSuccess) "Updated. Guide updating in background…"
                else result.exceptionOrNull()?.message ?: "Failed"
        }

    fun refreshEpg(): Job =
        viewModelScope.launch {
            status.value = "Guide updating in background…"
            // Runs on IO, and a thrown error and a failed result are folded together the same way
            // as in refresh.
            val r = runCatching { withContext(Dispatchers.IO) { repo.refreshEpg(null) } }
                .getOrElse { Result.failure(it) }
            // Main.immediate does not dispatch again when the coroutine is already on the main
            // thread.
            withContext(Dispatchers.Main.immediate) { refreshEpgStatus(this@SettingsViewModel, r) }
        }
    fun setEpgWindow(hours: Int): Job = viewModelScope.launch { settings.setEpgWindowHours(hours) }
    fun setEpgRefreshHours(hours: Int): Job = viewModelScope.launch { settings.setEpgRefreshHours(hours) }

    fun setGuideIdleSeconds(sec: Int): Job = viewModelScope.launch { settings.setGuideIdleSeconds(sec) }

    fun clearCache(context: Context): Job =
        viewModelScope.launch {
            withContext(Dispatchers.IO) { clearQCache(context) }
            status.value = "Cache cleared"
        }

    /** Two-or-more screens needs the active playlist to allow the line budget. */
    fun setMultiView(n: Int): Job =
        viewModelScope.launch {
            val a = active.value
            // With no active playlist, or a null maxConnections, the limit is one line.
            val max = a?.maxConnections ?: 1
            // The clamped count is what gets stored. The messages below explain the two ways a
            // request for two or more screens can be reduced.
            val clamped = LineBudget.clampScreens(n, max)
            // A clamp to 0 means that not even a second screen fits the line budget.
            if (n >= 2 && clamped == 0) {
                status.value = "This playlist is 1 line — cannot open a second screen"
            } else if (n >= 2 && clamped != n) {
                status.value =
                    "This playlist allows ${LineBudget.maxScreens(max)} screens"
            }
            // The value is saved in every branch, so an over-limit request still stores the
            // clamped number, which can be 0.
            settings.setMultiViewScreens(clamped)
        }
    fun setRecordDir(path: String): Job = viewModelScope.launch { settings.setRecordDir(path) }
    fun setPin(pin: String): Job = viewModelScope.launch { settings.setPin(pin) }
    fun clearPin(): Job = viewModelScope.launch { settings.clearPin() }
    fun unhide(id: String): Job = viewModelScope.launch { repo.unhideCategory(id) }
    fun setSubtitleSize(size: String): Job = viewModelScope.launch { settings.setSubtitleSize(size) }
    fun setTextScale(scale: String): Job = viewModelScope.launch { settings.setTextScale(scale) }
    fun setOverscanMode(mode: String): Job = viewModelScope.launch { settings.setOverscanMode(mode) }

    fun setPlayerClockMode(mode: PlayerClockMode): Job = viewModelScope.launch { settings.setPlayerClockMode(mode) }

    fun setVodPromptEnabled(enabled: Boolean): Job = viewModelScope.launch { settings.setVodPromptEnabled(enabled) }
    fun setTextTint(id: String): Job = viewModelScope.launch { settings.setTextTint(id) }

    /** Run a connection test and report the result. */
    fun testConnection(): Job =
        viewModelScope.launch {
            status.value = "Testing connection…"
            // The test's result string replaces the progress message.
            status.value = withContext(Dispatchers.IO) { runConnectionCheck() }
        }

    /** Add a profile and make it the active profile. */
    fun addProfile(name: String = ""): Job =
        viewModelScope.launch {
            // Reads the stored profile string once, parses it, adds the profile and writes the
            // encoded list back. The last entry of the returned list then becomes the active
            // profile.
            val list = ProfileDesk.add(
                ProfileDesk.parse(settings.profilesRaw.first()), name
            )
            settings.setProfilesRaw(ProfileDesk.encode(list))
            settings.setActiveProfile(list.last().id)
        }

    fun switchProfile(id: String): Job = viewModelScope.launch { settings.setActiveProfile(id) }

    fun renameProfile(id: String, name: String): Job =
        viewModelScope.launch {
            // A read, rename and write of the whole encoded profile list.
            val list = ProfileDesk.parse(settings.profilesRaw.first())
            settings.setProfilesRaw(ProfileDesk.encode(
                ProfileDesk.rename(list, id, name)))
        }

    fun deleteProfile(id: String): Job =
        viewModelScope.launch {
            // The active profile is compared only after the shrunken list has been saved.
            val list = ProfileDesk.remove(
                ProfileDesk.parse(settings.profilesRaw.first()), id
            )
            settings.setProfilesRaw(ProfileDesk.encode(list))
            // If we deleted the active profile, fall back to the first remaining one.
            if (settings.activeProfileId.first() == id) settings.setActiveProfile(list.first().id)
        }

    /** Load the demo playlist. */
    suspend fun useDemo(): Boolean {
        // The message is either cleared or replaced below, and the Boolean tells the caller
        // whether the demo loaded.
        status.value = "Loading the demo"
        val result = runCatching { repo.seedDemo() }
        if (result.isSuccess) status.value = null
        if (result.isFailure) status.value = "Could not load the demo"
        return result.isSuccess
    }

    suspend fun addXtream(name: String, server: String, user: String, pass: String, ua: String?): Boolean {
        status.value = "Loading channels…"
        return runCatching {
            // first is true when no playlist is active yet, and addXtream receives it as its last
            // argument.
            val first = repo.activePlaylist.first() == null
            repo.addXtream(name, server, user, pass, ua.orEmpty(), first)
        }.onSuccess { status.value = null }
            .onFailure { status.value = "Could not add playlist. Check the details and try again." }
            .isSuccess
    }

    suspend fun addM3u(name: String, url: String, ua: String?, epg: String?): Boolean {
        status.value = "Loading channels…"
        return runCatching {
            // Same rule as addXtream: the new M3U playlist is told whether it is the first one.
            val first = repo.activePlaylist.first() == null
            repo.addM3u(name, url, ua, epg, first)
        }.onSuccess { status.value = null }
            .onFailure { status.value = "Could not add playlist. Check the URL and try again." }
            .isSuccess
    }

    /**
     * Returns whatever the repository gives, which can be null for an unknown id, as saveXtream
     * and saveM3u rely on.
     */
    suspend fun playlistForEdit(id: String) = repo.playlistForEdit(id)

    suspend fun changeManualServer(
        id: String,
        serverId: String,
        base: String,
        action: String,
    ): Boolean {
        // The repository's Boolean picks the message and is also returned to the caller.
        val changed = repo.changeManualServer(id, serverId, base, action)
        status.value = if (changed) {
            "Servers saved · preference is for new connections"
        } else {
            "Could not change server. Check the URL, duplicate entry or last remaining server."
        }
        return changed
    }

    suspend fun saveXtream(id: String, name: String, server: String, user: String, pass: String): Boolean {
        val current = repo.playlistForEdit(id) ?: return false
        // A blank password keeps the stored one, or an empty string if none is stored.
        val password = pass.ifBlank { current.password.orEmpty() }
        // A wrong type or invalid details returns false before status is touched, so the caller
        // must explain the rejection itself.
        if (current.type != "XTREAM" || !PlaylistEdit.validXtream(server, user, password)) return false
        status.value = "Saving playlist…"
        val result = repo.savePlaylist(PlaylistEdit.xtream(current, name, server, user, password))
        // Success clears the message. The failure text says the original playlist was kept.
        status.value = if (result.isSuccess) null else "Could not refresh new details; original playlist kept"
        return result.isSuccess
    }

    suspend fun saveM3u(id: String, name: String, url: String, epg: String): Boolean {
        val current = repo.playlistForEdit(id) ?: return false
        // Only M3U playlists with a URL that passes validM3u reach the save, and any other case
        // returns false without a message.
        if (current.type != "M3U" || !PlaylistEdit.validM3u(url)) return false
        status.value = "Saving playlist…"
        val result = repo.savePlaylist(PlaylistEdit.m3u(current, name, url, epg))
        status.value = if (result.isSuccess) null else "Could not refresh new details; original playlist kept"
        return result.isSuccess
    }
}
