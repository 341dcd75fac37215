/*
 * Stages of an active recording, which RecordingMarker shows as Starting, REC or Saving.
 */
package tv.q.player.player

enum class RecordingPhase { Starting, Writing, Stopping }
