/*
 * Persists the player's settings in a Preferences DataStore. Each setting is exposed as a Flow
 * with a default for a missing key, as a one-shot suspend getter that reads the first snapshot,
 * and as a setter that writes inside an edit. Writes that depend on other values check and write
 * inside one edit transaction and return whether they applied. These cover the personal library,
 * VOD category preferences and category locks, and they check values such as the active profile,
 * PIN flag, lock set and sort. checkedData with CheckedRead lets a predicate that runs during an
 * edit read the preferences being edited. Writes to the profile list and the active profile are
 * serialised through one mutex.
 */
package tv.q.player.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import tv.q.player.data.library.LibraryCodec
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.LibraryState
import tv.q.player.ui.guide.GuideIdle
import tv.q.player.ui.nav.LiveMemory

/** The app's one settings file; every SettingsStore of the process shares it. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "q_settings")

/**
 * Preferences DataStore for persisted app settings. Exposed as Flows so the UI reacts.
 */
class SettingsStore(private val context: Context) {
    /** Reads the values being edited when called from inside one of this store's checked edits. */
    private val checkedData: Flow<Preferences> = flow {
        // Looks for a CheckedRead element in the collecting coroutine's context. One is present
        // only while setCategoryLocked is running its canCommit predicate.
        val read = currentCoroutineContext()[CheckedRead]
        // The owner check is by identity, so an edit from another SettingsStore instance never
        // leaks its pending values here. Inside a checked edit, a single snapshot of the values
        // being edited is emitted and the flow completes. Otherwise the flow follows the stored
        // data.
        if (read != null && read.owner === this@SettingsStore) emit(read.values) else emitAll(context.dataStore.data)
    }

    /**
     * These key name strings are what is written to disk. Changing one makes existing values read
     * as absent, so the Flow or getter falls back to its default.
     */
    internal val seeded = booleanPreferencesKey("demo_seeded")
    internal val onboard = booleanPreferencesKey("onboarding_complete")
    internal val theme = stringPreferencesKey("theme")
    internal val aspect = stringPreferencesKey("aspect")
    private val pinHash = stringPreferencesKey("pin_hash")
    private val pinEnabled = booleanPreferencesKey("pin_enabled")
    private val sleepDefault = intPreferencesKey("sleep_default_min")
    internal val subsSize = stringPreferencesKey("subtitle_size")
    internal val audioLang = stringPreferencesKey("audio_lang")
    internal val lastCat = stringPreferencesKey("last_live_category")
    internal val lastCh = stringPreferencesKey("last_played_channel")
    internal val lastPlaylist = stringPreferencesKey("last_playlist_id")
    /** Catégorie → dernière chaîne jouée. */
    internal val lastCatMap = stringPreferencesKey("last_channel_by_category")
    private val catSort = stringPreferencesKey("category_sort")
    private val epgWin = intPreferencesKey("epg_window_hours")
    private val guideMiniMute = booleanPreferencesKey("guide_mini_muted")
    private val guideSlot = intPreferencesKey("last_guide_slot")
    /** Auto EPG refresh interval (hours). */
    private val epgRefresh = intPreferencesKey("epg_refresh_hours")
    /** Epoch ms of the last EPG refresh. */
    private val lastEpgAt = stringPreferencesKey("last_epg_refresh_at")
    /** Whether the playback clock overlay is shown. */
    internal val playerClock = booleanPreferencesKey("player_clock")
    /**
     * Holds the clock mode name next to the boolean playerClock key. Every writer below sets both
     * together so the two stay consistent.
     */
    internal val playerClockModeKey = stringPreferencesKey("player_clock_mode")
    /** Whether the VOD prompt is shown in the player. */
    internal val vodPromptKey = booleanPreferencesKey("player_vod_prompt")
    internal val personalLibraryKey = stringPreferencesKey("personal_library_v1")
    internal val guideIdle = intPreferencesKey("guide_idle_sec")
    private val multiView = intPreferencesKey("multi_view_screens")
    internal val recordDir = stringPreferencesKey("record_dir")
    internal val textScaleKey = stringPreferencesKey("text_scale")
    internal val overscanKey = stringPreferencesKey("overscan_mode")
    internal val textTintKey = stringPreferencesKey("text_tint")
    internal val profilesKey = stringPreferencesKey("watch_profiles")
    internal val activeProfileKey = stringPreferencesKey("active_profile")
    /** Per-profile favourites and continue-watching data. */
    internal val profileFavsKey = stringPreferencesKey("profile_favs")
    private val profileContinueKey = stringPreferencesKey("profile_continue")
    /** Recent search queries, newest first, one a line. */
    private val searchHistoryKey = stringPreferencesKey("search_history")

    /**
     * Boolean settings compare with true, so a missing key reads as false.
     */
    val demoSeeded: Flow<Boolean> = context.dataStore.data.map { it[seeded] == true }
    val onboardingComplete: Flow<Boolean> = context.dataStore.data.map { it[onboard] == true }
    val themeId: Flow<String> = context.dataStore.data.map { it[theme] ?: "midnight" }
    val aspectMode: Flow<String> = context.dataStore.data.map { it[aspect] ?: "fit" }
    val parentalEnabled: Flow<Boolean> = context.dataStore.data.projectDistinct { it[pinEnabled] == true }
    val lockedCategoryIds: Flow<Set<String>> = context.dataStore.data.projectDistinct(CategoryLocks::read)
    val subtitleSize: Flow<String> = context.dataStore.data.map { it[subsSize] ?: "medium" }
    /** Preferred audio language; "" when unset. */
    val preferredAudioLang: Flow<String> = context.dataStore.data.map { it[audioLang] ?: "" }
    val lastLiveCategory: Flow<String> = context.dataStore.data.map { it[lastCat] ?: "" }
    val lastPlayedChannel: Flow<String> = context.dataStore.data.projectDistinct { it[lastCh] ?: "" }
    /** Last active playlist id. */
    val lastPlaylistId: Flow<String> = context.dataStore.data.map { it[lastPlaylist] ?: "" }
    val lastChannelByCategory: Flow<String> = context.dataStore.data.map { it[lastCatMap] ?: "" }
    val categorySort: Flow<String> = context.dataStore.data.map { it[catSort] ?: "playlist" }
    val epgWindowHours: Flow<Int> = context.dataStore.data.map { it[epgWin] ?: 24 }
    /** Whether the guide mini preview is muted. */
    val guideMiniMuted: Flow<Boolean> = context.dataStore.data.map { it[guideMiniMute] == true }
    /** Last selected guide slot. */
    val lastGuideSlot: Flow<Int> = context.dataStore.data.map { it[guideSlot] ?: 1 }
    /** Auto EPG refresh interval in hours (default 24). */
    val epgRefreshHours: Flow<Int> = context.dataStore.data.map { it[epgRefresh] ?: 24 }
    val multiViewScreens: Flow<Int> = context.dataStore.data.map { it[multiView] ?: 0 }
    /** Recording output folder; "" when unset. */
    val recordDirPath: Flow<String> = context.dataStore.data.map { it[recordDir] ?: "" }
    /**
     * The raw stored value, which may be null, is passed through migrateStored on every emission
     * rather than rewritten on disk.
     */
    val textScale: Flow<String> = context.dataStore.data.map {
        TextScalePreferences.migrateStored(it[textScaleKey])
    }
    /** Overscan compensation mode. */
    val overscanMode: Flow<String> = context.dataStore.data.map {
        OverscanPreferences.migrateStored(it[overscanKey])
    }
    /**
     * The mode is derived from both the mode key and the boolean key, so data holding only the
     * boolean still yields a mode.
     */
    val playerClockMode: Flow<PlayerClockMode> = context.dataStore.data.map {
        PlayerOverlayPreferences.clockMode(it[playerClockModeKey], it[playerClock])
    }
    /**
     * Derived from playerClockMode rather than the boolean key, so it agrees with the mode
     * whenever the two keys differ.
     */
    val playerClockEnabled: Flow<Boolean> = playerClockMode.map { it != PlayerClockMode.OFF }
    val vodPromptEnabled: Flow<Boolean> = context.dataStore.data.map {
        PlayerOverlayPreferences.vodPromptEnabled(it[vodPromptKey])
    }
    /**
     * Built on checkedData, so a canCommit predicate collecting it during setCategoryLocked sees
     * the library as it stands in that edit. A missing key is decoded from "".
     */
    val personalLibrary: Flow<LibraryState> = checkedData
        .projectDistinct { it[personalLibraryKey] ?: "" }
        .map(LibraryCodec::decode)

    /** Idle seconds for the guide, clamped by GuideIdle. */
    val guideIdleSeconds: Flow<Int> = context.dataStore.data.map { GuideIdle.clamp(it[guideIdle] ?: 120) }
    /** Text tint id; "" when unset. */
    val textTint: Flow<String> = context.dataStore.data.map { it[textTintKey] ?: "" }
    /** Raw stored watch profiles. */
    val profilesRaw: Flow<String> = context.dataStore.data.projectDistinct { it[profilesKey] ?: "" }
    /**
     * Also built on checkedData, so a checked edit reads the pending active profile. A missing key
     * means profile "1", the same default every profile check below uses.
     */
    val activeProfileId: Flow<String> = checkedData.projectDistinct { it[activeProfileKey] ?: "1" }
    val profileFavsRaw: Flow<String> = context.dataStore.data.projectDistinct { it[profileFavsKey] ?: "" }
    val profileContinueRaw: Flow<String> = context.dataStore.data.projectDistinct { it[profileContinueKey] ?: "" }
    /** True while no PIN guards the locked categories. */
    val adultUnlocked: Flow<Boolean> = parentalEnabled.map { !it }
    /** Recent search queries, newest first. */
    val searchHistory: Flow<List<String>> =
        context.dataStore.data.projectDistinct { it[searchHistoryKey].orEmpty() }.map { raw -> raw.lines().filter(String::isNotBlank) }

    /** Puts [query] first in the search history, keeping the newest 20. */
    suspend fun rememberSearch(query: String) {
        context.dataStore.edit { prefs ->
            val old = prefs[searchHistoryKey].orEmpty().lines().filter(String::isNotBlank)
            prefs[searchHistoryKey] = (listOf(query) + (old - query)).take(20).joinToString("\n")
        }
    }

    /**
     * Only setProfilesRaw, setActiveProfile and callers of withStableProfile take this lock. A
     * kotlinx Mutex is not reentrant, so a block passed to withStableProfile must not call those
     * methods again.
     */
    private val profileMutationMutex = Mutex()

    /** Locks or unlocks a category only if [canCommit] approves, reading the values being edited. */
    suspend fun setCategoryLocked(id: String, locked: Boolean, canCommit: suspend () -> Boolean = { true }): Boolean {
        // edit returns the preferences, not a result, so the outcome is carried out through this
        // flag.
        var applied = false
        // canCommit runs inside the edit with a CheckedRead element. Flows built on checkedData
        // therefore read the same preferences that will be committed. If it returns false, no key
        // is changed.
        context.dataStore.edit { prefs ->
            if (withContext(CheckedRead(this@SettingsStore, prefs)) { canCommit() }) {
                CategoryLocks.set(prefs, id, locked)
                applied = true
            }
        }
        // False means canCommit rejected the change. Exceptions from the edit or from canCommit
        // propagate instead of returning.
        return applied
    }

    /**
     * The key is built per call from scope and field. For example, scope "s1" and field "sort"
     * read "vod_categories_v1:s1:sort", and a missing key gives "".
     */
    fun vodCategoryPreference(scope: String, field: String): Flow<String> =
        context.dataStore.data.projectDistinct { it[stringPreferencesKey("vod_categories_v1:$scope:$field")] ?: "" }

    /**
     * Writes the same key that vodCategoryPreference reads, but only while expectedProfile is
     * still active.
     */
    suspend fun setVodCategoryPreference(scope: String, field: String, value: String, expectedProfile: String): Boolean {
        var saved = false
        context.dataStore.edit {
            // The profile check and the write happen in one transaction. If another profile was
            // committed after the caller read it, nothing is written and false is returned.
            if ((it[activeProfileKey] ?: "1") != expectedProfile) return@edit
            it[stringPreferencesKey("vod_categories_v1:$scope:$field")] = value
            saved = true
        }
        return saved
    }

    /**
     * An unconditional read-modify-write inside one edit, so concurrent calls each see the
     * previous result. A missing library is decoded from "".
     */
    suspend fun updatePersonalLibrary(transform: (LibraryState) -> LibraryState) {
        context.dataStore.edit { preferences ->
            val current = LibraryCodec.decode(preferences[personalLibraryKey] ?: "")
            preferences[personalLibraryKey] = LibraryCodec.encode(transform(current))
        }
    }

    /** Applies [transform] only while [expectedProfileId] is still the active profile. */
    suspend fun updatePersonalLibraryForProfile(
        expectedProfileId: String,
        transform: (LibraryState) -> LibraryState,
    ): Boolean {
        // Set only after the profile matched and the transformed library was written.
        var applied = false
        context.dataStore.edit { preferences ->
            if ((preferences[activeProfileKey] ?: "1") != expectedProfileId) return@edit
            val current = LibraryCodec.decode(preferences[personalLibraryKey] ?: "")
            preferences[personalLibraryKey] =
                LibraryCodec.encode(transform(current))
            applied = true
        }
        return applied
    }

    /**
     * Updates one library scope only if profile, PIN state, locked categories and the stored scope
     * still match what the caller expects. expectedSort is checked only when non-null.
     */
    suspend fun compareAndSetPersonalLibrary(
        expected: LibraryScope,
        expectedPin: Boolean,
        expectedLocked: Set<String>,
        expectedSort: String?,
        transform: (LibraryScope) -> LibraryScope?,
    ): Boolean {
        // The checks below run in order inside one edit, and any mismatch leaves the preferences
        // untouched and returns false.
        var applied = false
        context.dataStore.edit { preferences ->
            if ((preferences[activeProfileKey] ?: "1") != expected.profileId) return@edit
            // The PIN flag compares as absent meaning false, so expectedPin false matches a store
            // where no PIN was ever set.
            if ((preferences[pinEnabled] == true) != expectedPin) return@edit
            if (CategoryLocks.read(preferences) != expectedLocked) return@edit
            // A null expectedSort skips this check. For example, "name" is compared with the
            // stored sort or with "playlist" when none is stored.
            if (expectedSort != null &&
                (preferences[catSort] ?: "playlist") != expectedSort
            ) return@edit
            val state = LibraryCodec.decode(preferences[personalLibraryKey] ?: "")
            val current = LibraryPolicy.scope(state, expected.playlistId, expected.profileId)
            // The caller's scope must equal the stored one exactly, so an edit committed by anyone
            // since the caller read it causes a rejection.
            if (current != expected) return@edit
            // A null result from transform aborts without writing.
            val updated = transform(current) ?: return@edit
            // An unchanged scope is not written and returns false, so true always means the stored
            // scope actually changed.
            if (updated == current) return@edit
            preferences[personalLibraryKey] = LibraryCodec.encode(
                LibraryPolicy.update(state, expected.playlistId, expected.profileId) { updated },
            )
            applied = true
        }
        return applied
    }

    /**
     * Reads one snapshot instead of subscribing, like every other no-argument getter here.
     */
    suspend fun isDemoSeeded(): Boolean = context.dataStore.data.first()[seeded] == true
    suspend fun markDemoSeeded() { context.dataStore.edit { it[seeded] = true } }

    suspend fun isOnboardingComplete(): Boolean = context.dataStore.data.first()[onboard] == true
    suspend fun markOnboardingComplete() { context.dataStore.edit { it[onboard] = true } }
    /** Returns true only once, for the first launch that should play the opening intro. */
    suspend fun consumeFirstLaunchIntro(): Boolean {
        // Decided inside the edit, so two concurrent calls cannot both return true.
        var play = false
        context.dataStore.edit { prefs ->
            if (prefs[onboard] != true && prefs[seeded] != true && prefs[profileFavsKey] == null &&
                prefs[personalLibraryKey] == null
            ) {
                // Sets the seeded flag as the consumed marker, so later calls, and isDemoSeeded,
                // report it as done.
                prefs[seeded] = true; play = true
            }
        }
        return play
    }

    suspend fun setTheme(id: String) { context.dataStore.edit { it[theme] = id } }
    suspend fun setAspect(mode: String) { context.dataStore.edit { it[aspect] = mode } }
    /** Persisted video resize mode, kept separately for live and VOD. */
    fun videoResize(live: Boolean): Flow<Int> = context.dataStore.data.map {
        VideoAspectPreferences.read(it, live)
    }
    suspend fun cycleVideoResize(live: Boolean) {
        context.dataStore.edit { p ->
            // The next value is computed from the value in the same edit, so two quick calls
            // advance the cycle twice rather than once.
            VideoAspectPreferences.cycle(p, live)
        }
    }
    suspend fun setSubtitleSize(size: String) { context.dataStore.edit { it[subsSize] = size } }
    suspend fun setAudioLang(lang: String) { context.dataStore.edit { it[audioLang] = lang } }
    suspend fun audioLang(): String = context.dataStore.data.first()[audioLang] ?: ""
    suspend fun lastLiveCategory(): String = context.dataStore.data.first()[lastCat] ?: ""
    suspend fun setLastLiveCategory(id: String) { context.dataStore.edit { it[lastCat] = id } }
    /** ID de la dernière chaîne jouée. */
    suspend fun lastPlayedChannel(): String = context.dataStore.data.first()[lastCh] ?: ""
    suspend fun setLastPlayedChannel(id: String) { context.dataStore.edit { it[lastCh] = id } }
    suspend fun lastPlaylistId(): String = context.dataStore.data.first()[lastPlaylist] ?: ""
    suspend fun lastChannelByCategory(): String = context.dataStore.data.first()[lastCatMap] ?: ""

    /** Remembered channel for [categoryId], or "" when there is none. */
    suspend fun channelInCategory(categoryId: String): String =
        LiveMemory.channelInCategory(lastChannelByCategory(), categoryId).orEmpty()

    /** Records the playlist and the played channel for its category; blank channel ids are ignored. */
    suspend fun rememberLivePosition(playlistId: String, categoryId: String, channelId: String) {
        // A blank channel id returns before the edit, so the last playlist id is not updated
        // either.
        if (channelId.isBlank()) return
        // Playlist, category, channel and the category-to-channel map are written in one edit, so
        // readers never see one updated without the others.
        context.dataStore.edit { prefs ->
            rememberLivePositionUpdate(prefs, playlistId, this, categoryId, channelId)
        }
    }
    suspend fun setCategorySort(sort: String) { context.dataStore.edit { it[catSort] = sort } }
    suspend fun categorySort(): String = context.dataStore.data.first()[catSort] ?: "playlist"
    suspend fun setEpgWindowHours(hours: Int) { context.dataStore.edit { it[epgWin] = hours } }
    suspend fun epgWindowHours(): Int = context.dataStore.data.first()[epgWin] ?: 24
    suspend fun setGuideMiniMuted(muted: Boolean) { context.dataStore.edit { it[guideMiniMute] = muted } }
    suspend fun guideMiniMuted(): Boolean = context.dataStore.data.first()[guideMiniMute] == true
    /**
     * Negative slots are stored as 0. For example, -3 becomes 0, while the read default for a
     * missing slot stays 1.
     */
    suspend fun setLastGuideSlot(slot: Int) { context.dataStore.edit { it[guideSlot] = slot.coerceAtLeast(0) } }
    suspend fun lastGuideSlot(): Int = context.dataStore.data.first()[guideSlot] ?: 1
    suspend fun setEpgRefreshHours(hours: Int) { context.dataStore.edit { it[epgRefresh] = hours } }
    suspend fun epgRefreshHours(): Int = context.dataStore.data.first()[epgRefresh] ?: 24
    /** Always stores the global timestamp, and the playlist-scoped one when [playlistId] is given. */
    suspend fun setLastEpgRefreshAt(ms: Long, playlistId: String? = null) {
        context.dataStore.edit { prefs ->
            prefs[lastEpgAt] = ms.toString()
            // A playlist id of "p1" also writes key "last_epg_refresh_p1" with the same value.
            playlistId?.let { prefs[stringPreferencesKey("last_epg_refresh_$it")] = ms.toString() }
        }
    }
    suspend fun lastEpgRefreshAt(playlistId: String? = null): Long {
        // When a playlist id is given, only the playlist-scoped key is read, with no fallback to
        // the global timestamp.
        val key = playlistId?.let { stringPreferencesKey("last_epg_refresh_$it") } ?: lastEpgAt
        // A missing or unparsable value returns 0L, which callers can treat as never refreshed.
        return context.dataStore.data.first()[key]?.toLongOrNull() ?: 0L
    }
    suspend fun setMultiViewScreens(n: Int) { context.dataStore.edit { it[multiView] = n } }
    suspend fun multiViewScreens(): Int = context.dataStore.data.first()[multiView] ?: 0
    suspend fun setRecordDir(path: String) { context.dataStore.edit { it[recordDir] = path } }
    suspend fun recordDir(): String = context.dataStore.data.first()[recordDir] ?: ""
    suspend fun setTextScale(scale: String) { context.dataStore.edit { it[textScaleKey] = scale } }
    suspend fun setOverscanMode(mode: String) { context.dataStore.edit { it[overscanKey] = mode } }
    suspend fun setPlayerClockMode(mode: PlayerClockMode) {
        context.dataStore.edit {
            // The enum name is stored, and PlayerOverlayPreferences.clockMode reads it back
            // together with the boolean key.
            it[playerClockModeKey] = mode.name
            it[playerClock] = mode != PlayerClockMode.OFF
        }
    }
    /**
     * Reads the current mode from both keys inside the edit and writes the result back to both.
     * Toggling therefore depends only on the committed state.
     */
    suspend fun setPlayerClockEnabled(on: Boolean) {
        context.dataStore.edit {
            val mode = PlayerOverlayPreferences.withClockEnabled(
                PlayerOverlayPreferences.clockMode(it[playerClockModeKey], it[playerClock]),
                on,
            )
            it[playerClockModeKey] = mode.name
            it[playerClock] = mode != PlayerClockMode.OFF
        }
    }
    /**
     * Goes through playerClockMode, so it matches the combined reading of the mode and boolean
     * keys.
     */
    suspend fun playerClockEnabled(): Boolean = playerClockMode.first() != PlayerClockMode.OFF
    suspend fun setVodPromptEnabled(enabled: Boolean) {
        context.dataStore.edit { it[vodPromptKey] = enabled }
    }
    suspend fun setGuideIdleSeconds(sec: Int) {
        // The value is clamped on write and again on read, so stored data outside the range still
        // reads back in range.
        context.dataStore.edit { it[guideIdle] = GuideIdle.clamp(sec) }
    }
    suspend fun guideIdleSeconds(): Int = GuideIdle.clamp(context.dataStore.data.first()[guideIdle] ?: 120)
    suspend fun setTextTint(id: String) { context.dataStore.edit { it[textTintKey] = id } }
    suspend fun setProfilesRaw(raw: String) {
        // Holds the profile lock so a profile list write cannot interleave with setActiveProfile's
        // read of the list.
        withStableProfile<Unit> {
            // Writes only when the raw value differs from what is stored.
            context.dataStore.edit { if (it[profilesKey] != raw) it[profilesKey] = raw }
        }
    }

    /** Runs [block] while holding the profile mutation lock. */
    suspend fun <T> withStableProfile(block: suspend () -> T): T = profileMutationMutex.withLock { block() }
    suspend fun setActiveProfile(id: String) {
        // The profile lock and the edit together keep the list read and the active-profile write
        // consistent with concurrent profile writes.
        withStableProfile<Unit> {
            context.dataStore.edit {
                val current = it[activeProfileKey] ?: "1"
                // The stored profile list is read in the same edit, so the decision below uses the
                // list as committed.
                val legacyKnown = CompareAndSet.knownLegacyProfileIds(it[profilesKey])
                // The active profile changes only when CompareAndSet.profileChange approves.
                // Otherwise the stored id is left as it was.
                if (CompareAndSet.profileChange(current, id, legacyKnown, currentProfilesKey = "1")) {
                    it[activeProfileKey] = id
                }
            }
        }
    }

    /**
     * Replaces the My List of one playlist/profile scope; with [requireActiveProfile] only while
     * that profile is the active one.
     */
    suspend fun replaceMyListScope(
        scope: LibraryScope,
        favourites: List<String>,
        requireActiveProfile: Boolean = true,
    ): Boolean {
        // Set to true after the write, whether or not the new list differs from the old one.
        var applied = false
        context.dataStore.edit { preferences ->
            if (requireActiveProfile &&
                (preferences[activeProfileKey] ?: "1") != scope.profileId
            ) return@edit
            val current = LibraryCodec.decode(preferences[personalLibraryKey] ?: "")
            preferences[personalLibraryKey] = LibraryCodec.encode(
                LibraryPolicy.update(current, scope.playlistId, scope.profileId) {
                    // Only myListIds is replaced. The rest of the scope returned by
                    // LibraryPolicy.update is kept.
                    it.copy(myListIds = favourites)
                },
            )
            applied = true
        }
        return applied
    }

    /**
     * An unconditional overwrite that does not take the profile lock.
     */
    suspend fun setProfileFavsRaw(raw: String) {
        context.dataStore.edit { it[profileFavsKey] = raw }
    }

    /**
     * An unconditional overwrite that does not take the profile lock, the same as
     * setProfileFavsRaw.
     */
    suspend fun setProfileContinueRaw(raw: String) {
        context.dataStore.edit { it[profileContinueKey] = raw }
    }

    /**
     * A stored but blank hash also counts as no PIN.
     */
    suspend fun hasPin(): Boolean = !context.dataStore.data.first()[pinHash].isNullOrBlank()
    suspend fun setPin(pin: String) {
        // The hash and the enabled flag are written in one edit, so a set PIN is always enabled.
        context.dataStore.edit {
            it[pinHash] = hash(pin)
            it[pinEnabled] = true
        }
    }
    suspend fun clearPin() {
        // Removes the hash and disables the PIN in one edit. hasPin and verifyPin then return
        // false.
        context.dataStore.edit {
            it.remove(pinHash)
            it[pinEnabled] = false
        }
    }
    suspend fun verifyPin(pin: String): Boolean {
        // With no stored hash, every PIN is rejected.
        val h = context.dataStore.data.first()[pinHash] ?: return false
        // Compares the stored hex digest with the digest of the entered PIN, both produced by
        // hash.
        return h == hash(pin)
    }

    private fun hash(pin: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(pin.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Carries the preferences being edited so checked reads see them instead of the stored data. */
    private class CheckedRead(
        val owner: SettingsStore,
        val values: Preferences,
    ) : AbstractCoroutineContextElement(Key) {
        /**
         * The companion Key lets checkedData find this element with
         * currentCoroutineContext()[CheckedRead].
         */
        companion object Key : CoroutineContext.Key<CheckedRead>
    }
}
