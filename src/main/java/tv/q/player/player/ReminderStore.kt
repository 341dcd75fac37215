/*
 * Persists reminders as one JSON list in the app's files directory. Every change reads the whole
 * list and rewrites it, and ReminderChanges is signalled only when the write succeeds.
 */
package tv.q.player.player

import android.content.Context
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ReminderStore(private val app: Context, private val json: Json) {
  private fun file() = File(app.filesDir, "reminders.json")
  /**
   * A missing, unreadable or undecodable file yields an empty list.
   */
  fun all(): List<ProgrammeReminder> = runCatching { file().takeIf { it.exists() }?.readText()?.let { json.decodeFromString<List<ProgrammeReminder>>(it) } ?: emptyList() }.getOrDefault(emptyList())
  fun save(list: List<ProgrammeReminder>) { runCatching { file().writeText(json.encodeToString(list)) }.onSuccess { ReminderChanges.changed() } }
  /**
   * Puts the item first and drops any older entry with the same id.
   */
  fun add(item: ProgrammeReminder) { save(listOf(item) + all().filter { it.id != item.id }) }
  fun remove(id: String) { save(all().filter { it.id != id }) }
}
