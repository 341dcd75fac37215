package tv.q.player.data.prefs

import tv.q.player.data.profile.ProfileDesk

/** Checks for SettingsStore's conditional profile writes. */
object CompareAndSet {
    /** Profile ids in the stored profile list; none when no list was ever stored. */
    fun knownLegacyProfileIds(raw: String?): Set<String> =
        if (raw.isNullOrBlank()) emptySet() else ProfileDesk.parse(raw).map { it.id }.toSet()

    /** Whether the active profile may move from [current] to [requested]: only to a known profile or the default one. */
    fun profileChange(current: String, requested: String, known: Set<String>, currentProfilesKey: String): Boolean =
        requested.isNotBlank() && requested != current && (requested == currentProfilesKey || requested in known)
}
