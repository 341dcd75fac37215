/*
 * Enumerates the seek keys, with Other as the catch-all case.
 */
package tv.q.player.ui.player

enum class SeekKey { Left, Right, Select, Forward, Rewind, Other }
