/*
 * Turns watch profiles and per-profile item sets into semicolon-separated strings and back, and
 * edits them by returning new lists or strings. Profiles are written as id|name, and item sets as
 * profileId:itemId,itemId. Parsing or removing profiles never yields an empty list, because it
 * falls back to a single Home profile with id 1. Item edits parse the whole string into a map,
 * change it and re-encode it.
 */
package tv.q.player.data.profile

/**
 * Разбор и запись профилей и их элементов в строковом виде.
 */
object ProfileDesk {
    fun parse(raw: String): List<WatchProfile> {
        if (raw.isBlank()) return listOf(WatchProfile("1", "Home"))
        return raw.split(';').mapNotNull { entry ->
            val separator = entry.indexOf('|')
            // Entries without a bar, or with an empty id, are dropped, and a blank name becomes
            // Profile; "1|Kids;bad;2|" gives Kids with id 1 and Profile with id 2.
            if (separator <= 0) null else WatchProfile(
                id = entry.substring(0, separator),
                name = entry.substring(separator + 1).ifBlank { "Profile" },
            )
        }.ifEmpty { listOf(WatchProfile("1", "Home")) }
    }

    fun encode(list: List<WatchProfile>): String =
        list.joinToString(";") { "${it.id}|${it.name}" }

    /**
     * Non-numeric ids are ignored, so ids 1, 3 and x give 4, and a list with no numeric id gives
     * 1.
     */
    fun nextId(list: List<WatchProfile>): String =
        ((list.mapNotNull { it.id.toIntOrNull() }.maxOrNull() ?: 0) + 1).toString()

    fun add(list: List<WatchProfile>, name: String): List<WatchProfile> {
        // A blank name is numbered one past the list size, which can repeat an existing name after
        // removals.
        val profileName = name.trim().ifBlank { "Profile ${list.size + 1}" }
        return list + WatchProfile(nextId(list), profileName)
    }

    fun rename(
        list: List<WatchProfile>,
        id: String,
        name: String,
    ): List<WatchProfile> {
        val trimmed = name.trim()
        if (trimmed.isBlank()) return list
        return list.map { if (it.id == id) it.copy(name = trimmed) else it }
    }

    /** Если удалён последний профиль, возвращается профиль по умолчанию, чтобы список не был пустым. */
    fun remove(list: List<WatchProfile>, id: String): List<WatchProfile> {
        val result = list.filterNot { it.id == id }
        return result.ifEmpty { listOf(WatchProfile("1", "Home")) }
    }

    /**
     * Формат хранения:
     * `profileId:itemId,itemId;otherProfile:...`.
     */
    fun items(raw: String, profileId: String): Set<String> {
        if (raw.isBlank() || profileId.isBlank()) return emptySet()
        // Only the first matching entry counts, and empty item ids are dropped.
        return raw.split(';').firstOrNull { it.startsWith("$profileId:") }
            ?.substringAfter(':')
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            ?: emptySet()
    }

    fun putItem(
        raw: String,
        profileId: String,
        itemId: String,
    ): String {
        if (profileId.isBlank() || itemId.isBlank()) return raw
        val updated = parseMap(raw).toMutableMap()
        // An item that is already present leaves the set unchanged, and an unknown profile gets a
        // new entry.
        updated[profileId] = updated[profileId].orEmpty() + itemId
        return encodeMap(updated)
    }

    fun removeItem(
        raw: String,
        profileId: String,
        itemId: String,
    ): String {
        val updated = parseMap(raw).toMutableMap()
        // Removing from an absent profile adds that profile with an empty set, which is encoded as
        // the id followed by a colon.
        updated[profileId] = updated[profileId].orEmpty() - itemId
        return encodeMap(updated)
    }

    private fun parseMap(raw: String): Map<String, Set<String>> {
        if (raw.isBlank()) return emptyMap()
        return raw.split(';').mapNotNull { entry ->
            val index = entry.indexOf(':')
            // Entries with no colon, or with one in first position, are skipped, and toMap keeps
            // the last of any repeated profile ids.
            if (index <= 0) null else entry.substring(0, index) to
                entry.substring(index + 1).split(',')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .toSet()
        }.toMap()
    }

    private fun encodeMap(value: Map<String, Set<String>>): String =
        value.entries.joinToString(";") { (profileId, ids) ->
            "$profileId:${ids.joinToString(",")}"
        }
}
