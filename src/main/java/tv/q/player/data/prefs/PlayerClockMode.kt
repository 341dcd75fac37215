/*
 * Lists the clock overlay choices, each with a label for display.
 */
package tv.q.player.data.prefs

enum class PlayerClockMode(val label: String) { OFF("Off"), TIME("Time"), DATE_TIME("Date & Time") }
