/*
 * Keeps one in-progress recording as JSON in the app-private recording-open.json. write replaces
 * it and clear deletes it. read parses the file and checks whether the recording can still be
 * followed.
 */
package tv.q.player.player

import android.content.Context

import java.io.File

import org.json.JSONObject

object OpenRecordingFile {
  private fun file(context: Context) = File(context.filesDir, "recording-open.json")

  // Stale once its programme has ended or its file is missing or full.
  // Anything stale is deleted in passing.
  fun read(context: Context, now: Long): OpenRecording? = runCatching {
    val file = file(context)
    // Because runCatching takes an inline lambda, this return leaves read itself with null.
    if (!file.isFile) return null
    // A missing id, path, channelId, endsAt or startedAt throws, so read gives null and the file
    // stays in place. The other three fields default to an empty string.
    val json = JSONObject(file.readText())
    val open = OpenRecording(
      id = json.getString("id"),
      path = json.getString("path"),
      channelId = json.getString("channelId"),
      endsAt = json.getLong("endsAt"),
      startedAt = json.getLong("startedAt"),
      programmeTitle = json.optString("programmeTitle"),
      channelName = json.optString("channelName"),
      sourceId = json.optString("sourceId"),
    )
    // The entry is usable only when endsAt is after now, the recording file exists, and
    // RecordingFollow.fileFull does not report its current length as full.
    val usable = open.endsAt > now &&
      File(open.path).isFile && !RecordingFollow.fileFull(File(open.path).length())
    if (usable) open else { file.delete(); null }
  }.getOrNull()

  fun write(context: Context, item: OpenRecording) {
    // writeText overwrites any earlier entry, so only one open recording is ever stored.
    file(context).writeText(
      JSONObject().apply {
        put("id", item.id)
        put("path", item.path)
        put("channelId", item.channelId)
        put("endsAt", item.endsAt)
        put("startedAt", item.startedAt)
        put("programmeTitle", item.programmeTitle)
        put("channelName", item.channelName)
        put("sourceId", item.sourceId)
      }.toString(),
    )
  }

  fun clear(context: Context) { file(context).delete() }
}
