/*
 * Turns recording files and programme reminders into the row models the Recordings Room shows: a
 * sectioned or flat desk list, home-screen tiles, and a Cinema page with a hero and three zones.
 * The builders share one time rule, so a reminder that has started and is not still capturing
 * never appears, while a recording reminder stays listed until its end time passes. Row kinds are
 * plain strings, and focusable, holdItems, statusTag and canPlay all key off those same strings,
 * so a new kind must be added to each of them. Times are formatted through QClock and file sizes
 * through sizeLabel. Nothing here keeps state, so every call rebuilds its result from its inputs.
 */
package tv.q.player.ui.recordings

import tv.q.player.player.ProgrammeReminder
import tv.q.player.player.RecordingFile
import tv.q.player.ui.clock.QClock
import tv.q.player.ui.menu.TvMenuItem

/**
 * Pure model for the Recordings Room: the row grouping, Cinema paging and labels.
 */
object RecordingsDesk {

    const val title = "Recordings"

    /**
     * One tile per recording and per reminder, plus one for the trailing Library tile; negative
     * counts are floored at zero, so homeTileCount(-2, 3) gives 0 + 3 + 1 = 4.
     */
    fun homeTileCount(recordingCount: Int, reminderCount: Int): Int =
        maxOf(0, recordingCount) + maxOf(0, reminderCount) + 1

    /** Only a saved recording is playable. */
    fun canPlay(kind: String): Boolean = kind == "recording"

    /** Which hold-OK menu a row opens. A reminder is cancel-only; a recording is
     *  play or delete; the virtual rows have none. Drives the action sheet so the desk
     *  cannot offer "Play" on something that is merely scheduled. */
    fun holdItems(kind: String): List<String> = when (kind) {
        "reminder" -> listOf("cancel")
        "scheduled" -> listOf("cancel")
        "recording" -> listOf("play","delete")
        "live" -> listOf("stop")
        else -> emptyList()
    }

    /**
     * The hold-OK menu of [row]: the [holdItems] of its kind with their labels, or null when the
     * row has none, so no menu opens.
     */
    fun menuFor(row: RecordingsRow): List<TvMenuItem>? = holdItems(row.kind).map { id ->
        TvMenuItem(id, when (id) {
            "play" -> "Play"
            "delete" -> "Delete"
            "stop" -> "Stop and save"
            else -> if (row.kind == "scheduled") "Cancel scheduled recording" else "Cancel reminder"
        })
    }.takeIf { it.isNotEmpty() }

    /** Headers, notes and the empty marker are display-only - D-pad steps over them. */
    fun focusable(kind: String): Boolean = when (kind) {
        "heading", "note", "empty" -> false
        else -> true
    }

    /**
     * The next focusable index moving one row in [down], wrapping at either end. Skips
     * the non-selectable rows, so D-pad never stops on a header. Returns [index] clamped
     * to [rows] if nothing else is focusable.
     */
    fun step(rows: List<RecordingsRow>, index: Int, down: Boolean): Int {
        // With no rows there is no valid index, so 0 is returned as the default focus.
        if (rows.isEmpty()) return 0
        val dir = if (down) +1 else -1
        var i = index
        // Looping rows.size times visits every other row once and ends back at the start index, so
        // the search always ends; in [heading, recording, heading, reminder], moving down from
        // index 1 skips index 2 and returns 3.
        repeat(rows.size) {
            i += dir
            if (i > rows.lastIndex) i = 0
            if (i < 0) i = rows.lastIndex
            if (focusable(rows[i].kind)) return i
        }
        // Reached only when no row at all is focusable.
        return index.coerceIn(0, rows.lastIndex)
    }

    /** The right-edge tag on each desk row, so a reminder is never mistaken for a
     *  file. Headings, notes and the empty marker get no tag. */
    fun statusTag(kind: String): String = when (kind) {
        "reminder" -> "Reminder"
        "scheduled" -> "Scheduled"
        "live" -> "REC"
        "recording" -> "Saved"
        else -> ""
    }

    /**
     * The Recordings Room desk. A future reminder is PLAN; SAVED is past (it
     * already happened). Expired reminders are dropped here.
     *
     * With [sections] the rows are grouped under headings for scheduled
     * recordings, saved recordings and reminders.
     */
    fun rows(
        recordings: List<RecordingFile>,
        reminders: List<ProgrammeReminder>,
        nowMs: Long,
        sections: Boolean = true,
    ): List<RecordingsRow> {
        // PLAN = future only: an upcoming reminder, plus a scheduled recording whose
        // capture window is still ahead (startMs > now OR endMs > now). A recording
        // that is mid-capture right now stays in PLAN until it completes.
        val plan = reminders
            .filterNot { it.startMs <= nowMs && (!it.record || it.endMs <= nowMs) }
            .sortedBy { it.startMs }
        // Reminders without a record request only alert.
        val scheduled = plan.filter { it.record }
        // A record reminder running 10:00 to 11:00 and checked at 10:30 passes the filter above
        // and lands in scheduled, while an alert-only reminder that started at 10:00 is already
        // gone.
        val reminderRows = plan.filterNot { it.record }
        val ordered = mutableListOf<RecordingsRow>()
        if (!sections) {
            // The emptiness test uses plan after filtering, so a list holding only expired
            // reminders still shows the empty marker.
            if (recordings.isEmpty() && plan.isEmpty()) {
                ordered += RecordingsRow("empty", "Nothing scheduled or saved", "Hold OK on a future Guide programme and choose Record this programme", "empty")
            } else {
                // Future scheduled recordings first, then the saved library, newest
                // first, then the alert-only reminders.
                scheduled.forEach { ordered += scheduledRow(it) }
                recordings.sortedByDescending { it.startedAt }.forEach { ordered += savedRow(it) }
                reminderRows.forEach { ordered += reminderRow(it) }
            }
        } else if (recordings.isEmpty() && plan.isEmpty()) {
            ordered += RecordingsRow("empty", "Nothing scheduled or saved", "Hold OK on a future Guide programme and choose Record this programme", "empty")
        } else {
            // Each heading's subtitle carries its section count, and when a section is empty a
            // note follows its heading instead of items.
            ordered += heading("Scheduled recordings", scheduled.size)
            if (scheduled.isEmpty()) ordered += note("scheduled-none", "None set", "A future programme you set to record appears here")
            else scheduled.forEach { ordered += scheduledRow(it) }
            ordered += heading("Saved", recordings.size)
            if (recordings.isEmpty()) ordered += note("saved-none", "None saved", "Finished recordings appear here")
            else recordings.sortedByDescending { it.startedAt }.forEach { ordered += savedRow(it) }
            ordered += heading("Reminders", reminderRows.size)
            if (reminderRows.isEmpty()) ordered += note("reminder-none", "None set", "Remind me on a programme. These do not record")
            else reminderRows.forEach { ordered += reminderRow(it) }
        }
        return ordered
    }
    /**
     * The "head:" prefix keeps heading ids apart from the "rec:" and "rem:" item ids, even when a
     * title matches.
     */
    private fun heading(title: String, count: Int): RecordingsRow =
        RecordingsRow("head:$title", title, count.toString(), "heading")

    private fun note(id: String, title: String, subtitle: String): RecordingsRow =
        RecordingsRow(id, title, subtitle, "note")

    private fun savedRow(rec: RecordingFile): RecordingsRow {
        // Falls back to the file title when no programme title was stored.
        val title = rec.programmeTitle.ifBlank { rec.title }
        // The channel is dropped when it is blank or equals the title ignoring case, so the
        // subtitle does not repeat it; a null sizeLabel is likewise skipped by listOfNotNull.
        val channel = rec.channelName
            .takeIf { it.isNotBlank() && !it.equals(title, ignoreCase = true) }
        val subtitle = listOfNotNull(
            channel,
            "Recorded ${QClock.format(rec.startedAt, "EEE d MMM  HH:mm")}",
            sizeLabel(rec.sizeBytes),
        ).joinToString("  ·  ")
        // Only recording rows carry a path, taken from the file path, which matches canPlay and
        // the "play" hold item.
        return RecordingsRow(
            id = "rec:${rec.id}",
            title = title,
            subtitle = subtitle,
            kind = "recording",
            path = rec.path,
            recordingId = rec.id,
        )
    }

    /**
     * Alert-only reminders share the "rem:" id prefix with scheduled rows because both are built
     * from reminder ids; a blank title falls back to the channel name.
     */
    private fun reminderRow(rem: ProgrammeReminder): RecordingsRow =
        RecordingsRow(
            id = "rem:${rem.id}",
            title = rem.title.ifBlank { rem.channelName },
            subtitle = listOfNotNull(
                rem.channelName,
                QClock.format(rem.startMs, "EEE d MMM  HH:mm"),
                "Alert only · OK cancels",
            ).joinToString("  ·  "),
            kind = "reminder",
            reminderId = rem.id,
        )

    private fun scheduledRow(rem: ProgrammeReminder): RecordingsRow {
        // The end time is shown only when it lies after the start, producing "start – HH:mm"; a
        // missing or inverted end leaves just the start.
        val end = rem.endMs.takeIf { it > rem.startMs }?.let { QClock.format(it, "HH:mm") }
        return RecordingsRow("rem:${rem.id}", rem.title.ifBlank { rem.channelName }, listOfNotNull(rem.channelName, QClock.format(rem.startMs, "EEE d MMM  HH:mm") + (end?.let { " – $it" } ?: "")).joinToString("  ·  "), "scheduled", reminderId = rem.id)
    }

    fun homeTiles(
        recordings: List<RecordingFile>,
        reminders: List<ProgrammeReminder>,
        nowMs: Long,
    ): List<RecordingsRow> {
        val tiles = mutableListOf<RecordingsRow>()
        // Applies the same expiry rule as rows, then keeps the eight soonest; unlike the desk
        // rows, a blank title gets no channel fallback here.
        reminders
            .filterNot { it.startMs <= nowMs && (!it.record || it.endMs <= nowMs) }
            .sortedBy { it.startMs }
            .take(8)
            .forEach { rem ->
                tiles += RecordingsRow(
                    id = "rem:${rem.id}",
                    title = rem.title,
                    subtitle = rem.channelName + if (rem.record) "  ·  scheduled" else "  ·  reminder",
                    kind = if (rem.record) "scheduled" else "reminder",
                    reminderId = rem.id,
                )
            }
        // Recordings are taken in the order given, not sorted by startedAt, and capped at eight;
        // the subtitle shows the channel only when both programme title and channel are present.
        recordings.take(8).forEach { rec ->
            tiles += RecordingsRow(
                id = "rec:${rec.id}",
                title = rec.title,
                subtitle = if (rec.programmeTitle.isNotBlank() && rec.channelName.isNotBlank()) rec.channelName else "Saved",
                kind = "recording",
                path = rec.path,
                recordingId = rec.id,
            )
        }
        // The Library tile is always appended last, even when there are no recordings or
        // reminders.
        tiles += RecordingsRow("library", "Library", "Recordings", "library")
        return tiles
    }

    fun sizeLabel(bytes: Long): String? {
        if (bytes <= 0) return null
        // 1_048_576 is 1024 × 1024, so the value is in binary megabytes; 1_610_612_736 bytes is
        // 1536 MB and reads "1.5 GB", while 524_288_000 bytes reads "500 MB".
        val mb = bytes / 1_048_576.0
        return if (mb >= 1024) "%.1f GB".format(mb / 1024.0) else "%.0f MB".format(mb)
    }

    /**
     * "Starts in 23m" / "Starts in 3h 10m" — the humanised gap a scheduled hero
     * reads, rather than a bare day+time ("Mon 3 Jun  12:30"). Sub-hour gaps
     * show minutes only; anything from an hour up shows hours (+ minutes when
     * there are some); a start within a minute of `now`, or already behind it,
     * reads "Starts now".
     */
    fun startsIn(startMs: Long, nowMs: Long): String {
        val deltaMs = startMs - nowMs
        // A start exactly one minute ahead still reads "Starts now"; 90 seconds ahead gives
        // totalMin 1 and "Starts in 1m", since the division truncates.
        if (deltaMs <= 60_000L) return "Starts now"
        val totalMin = deltaMs / 60_000L
        if (totalMin < 60L) return "Starts in ${totalMin}m"
        // A 190-minute gap gives h 3 and m 10, so "Starts in 3h 10m"; a 180-minute gap gives
        // "Starts in 3h".
        val h = totalMin / 60L
        val m = totalMin % 60L
        // From a day out, fall back to the day + time format.
        if (h >= 24L) return formatStart(startMs)
        return if (m == 0L) "Starts in ${h}h" else "Starts in ${h}h ${m}m"
    }

    private fun formatStart(ms: Long): String {
        return QClock.format(ms, "EEE d MMM  HH:mm")
    }

    /**
     * The Cinema surface. Three horizontal zones plus the hero:
     *  - **Later** — scheduled recordings beyond the hero;
     *  - **Saved** — finished recordings, newest first;
     *  - **Reminders** — direct alerts only.
     *
     * A recording lives in Later until it is captured, then in Saved.
     * `nowMs` is passed in so the past/future partition is unit-testable.
     */
    fun cinema(
        saved: List<RecordingFile>,
        reminders: List<ProgrammeReminder>,
        nowMs: Long,
        live: RecordingsRow? = null,
    ): CinemaPage {
        // Unlike rows, this keeps only record reminders whose window is still open; a 10:00 to
        // 11:00 capture checked at 10:30 stays here.
        val scheduled = reminders.filter {
            it.record && (it.startMs > nowMs || it.endMs > nowMs)
        }.sortedBy { it.startMs }
        // Alerts need a future start, so an alert leaves the Cinema page the moment its start
        // passes.
        val alerts = reminders
            .filter { !it.record && it.startMs > nowMs }
            .sortedBy { it.startMs }
        val nextScheduled = scheduled.firstOrNull()
        // A live recording takes the hero slot ahead of the next scheduled one; with neither, the
        // hero is null.
        val hero = live ?: nextScheduled?.let(::scheduledRow)
        // Empty when nothing is live and nothing is scheduled, matching a null hero.
        val startsIn = if (live != null) "Recording now" else nextScheduled?.let { startsIn(it.startMs, nowMs) }.orEmpty()
        // A live hero uses up no scheduled item, so all of them go to Later; otherwise the first
        // is the hero and is dropped here so it is not shown twice.
        val later = if (live != null) scheduled else scheduled.drop(1)
        return CinemaPage(
            hero = hero,
            heroWhen = startsIn,
            later = later.map(::scheduledRow),
            saved = saved.sortedByDescending { it.startedAt }.map(::savedRow),
            reminders = alerts.map(::reminderRow),
        )
    }
}

/**
 * The row a given zone/index resolves to, or null when out of range:
 * 0 is the hero, 1 Later, 2 Saved, 3 Reminders.
 */
fun CinemaPage.rowAt(zone: Int, index: Int): RecordingsRow? = when (zone) {
    // Zone 0 ignores index and may be null when the page has no hero.
    0 -> hero
    1 -> later.getOrNull(index)
    2 -> saved.getOrNull(index)
    3 -> reminders.getOrNull(index)
    else -> null
}

/** Only a saved recording plays; see [RecordingsDesk.canPlay]. */
val RecordingsRow.isPlayable: Boolean get() = RecordingsDesk.canPlay(kind)

/** A recording still waiting for its start. */
val RecordingsRow.isScheduled: Boolean get() = kind == "scheduled"
