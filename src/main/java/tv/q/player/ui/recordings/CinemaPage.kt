package tv.q.player.ui.recordings

/**
 * Contents of one cinema page: an optional hero row with its time text, the
 * Later rows, the Saved shelf and the Reminders rail.
 */
data class CinemaPage(
    val hero: RecordingsRow? = null,
    val heroWhen: String = "",
    val later: List<RecordingsRow> = emptyList(),
    val saved: List<RecordingsRow> = emptyList(),
    val reminders: List<RecordingsRow> = emptyList(),
)
