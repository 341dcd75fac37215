/*
 * Reorders a list of VOD items on the client for one of six modes picked by string id, and also
 * offers the helpers that read a year or rating out of an item's loose text fields. Mode.fromId
 * turns a stored id back into a mode, modes lists the choices for films or series, and apply
 * returns the sorted list. Newest and Rating compute one key per index up front, sort the indices
 * and then map them back to items, so each key is parsed only once.
 */
package tv.q.player.ui.vod

import tv.q.player.data.model.VodItem
import tv.q.player.data.repo.VodDates

/**
 * Client-side sort modes for a VOD list. Every key is read from the [VodItem]
 * being sorted: release year, rating, added-at time or title.
 */
object VodSort {

    /** `playlist` keeps the order the items arrived in; no sort is applied. */
    enum class Mode(val id: String, val label: String) {
        Playlist("playlist", "Playlist order"),
        Newest("newest", "Release date — newest"),
        RecentlyAdded("recently_added", "Recently added"),
        Az("az", "A–Z"),
        Za("za", "Z–A"),
        Rating("rating", "Highest rated");

        companion object {
            /**
             * An unknown or stale id falls back to Playlist instead of throwing, so "rating2"
             * gives Playlist.
             */
            fun fromId(id: String): Mode = values().firstOrNull { it.id == id } ?: Playlist
        }
    }

    /** For series the "recently added" mode is left out. */
    fun modes(series: Boolean): List<Mode> =
        if (series) Mode.values().filter { it != Mode.RecentlyAdded } else Mode.values().toList()

    /**
     * Release year of an item: the leading four digits of its year field, else a
     * trailing `(YYYY)` in its title, else 0.
     */
    fun yearOf(item: VodItem): Int {
        // The year field wins whenever it yields a valid year; the title is read only when it does
        // not.
        yearDigits(item.year)?.let { return it }
        return yearFromTitle(item.name) ?: 0
    }

    /** Trailing `(YYYY)` suffix of a title, when it is a year between 1880 and 2100. */
    fun yearFromTitle(name: String): Int? {
        val t = name.trim()
        val close = t.lastIndexOf(')')
        // The closing bracket must be the last character and sit at index 5 or later. For "Heat
        // (1995)", close is 10 and open is 5.
        if (close != t.length - 1 || close < 5) return null
        val open = t.lastIndexOf('(', startIndex = close)
        // A gap of exactly 5 leaves room for exactly four characters between the brackets.
        if (open < 0 || close - open != 5) return null
        val y = t.substring(open + 1, close).toIntOrNull() ?: return null
        return y.takeIf { it in 1880..2100 }
    }

    /** The first four characters of [raw] as a year between 1880 and 2100, or null. */
    fun yearDigits(raw: String?): Int? {
        val s = raw?.trim() ?: return null
        if (s.length < 4) return null
        // "2019-05-01" gives 2019. "abcd" and "0900" both give null.
        return s.take(4).toIntOrNull()?.takeIf { it in 1880..2100 }
    }

    /** The rating string's digits and dots read as a number; -1 when there is none. */
    fun ratingOf(item: VodItem): Double =
        item.rating?.filter { it.isDigit() || it == '.' }?.toDoubleOrNull() ?: -1.0

    /** The last nine digits of a remote id as a number; 0 when there are none. */
    fun remoteIdNum(remoteId: String): Int =
        remoteId.filter { it.isDigit() }.takeLast(9).toIntOrNull() ?: 0

    fun apply(items: List<VodItem>, mode: Mode): List<VodItem> {
        // For Playlist, or for zero or one item, the same list instance comes back unsorted.
        if (mode == Mode.Playlist || items.size <= 1) return items
        return when (mode) {
            Mode.Playlist -> items
            Mode.Newest -> {
                // Keys come from the raw year string together with the yearOf fallback. Items with
                // equal keys are ordered by title, ignoring case.
                val key = LongArray(items.size) { VodDates.releaseKey(items[it].year, yearOf(items[it])) }
                items.indices
                    .sortedWith(
                        compareByDescending<Int> { key[it] }
                            .thenBy(String.CASE_INSENSITIVE_ORDER) { items[it].name }
                    )
                    .map { items[it] }
            }
            // A negative addedAt counts as 0. The sort is stable, so items with equal times keep
            // their arrival order.
            Mode.RecentlyAdded -> items.sortedByDescending { it.addedAt.coerceAtLeast(0L) }
            Mode.Az -> items.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            Mode.Za -> items.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
            // Missing ratings sink; ties fall to title.
            Mode.Rating -> {
                // A missing rating becomes -1, so it sorts below any rating that parsed, including
                // 0.
                val key = DoubleArray(items.size) { ratingOf(items[it]) }
                items.indices
                    .sortedWith(
                        compareByDescending<Int> { key[it] }
                            .thenBy(String.CASE_INSENSITIVE_ORDER) { items[it].name }
                    )
                    .map { items[it] }
            }
        }
    }
}
