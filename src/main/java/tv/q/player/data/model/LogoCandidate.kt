/*
 * Logo data for a playlist entry, with its category, group title and adult flag.
 */
package tv.q.player.data.model

import androidx.room.ColumnInfo

data class LogoCandidate(
    /** playlistId and isAdult are not among the columns observeLogoCandidates reads. */
    val playlistId: String?,
    @ColumnInfo(name = "groupId") val categoryId: String?,
    val logo: String?,
    val isAdult: Boolean?,
    val groupTitle: String?,
)
