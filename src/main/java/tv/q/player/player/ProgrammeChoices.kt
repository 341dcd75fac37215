/*
 * Actions offered for one programme, with a reason when one is blocked.
 */
package tv.q.player.player

data class ProgrammeChoices(
    val watch: Boolean,
    val record: Boolean,
    val remind: Boolean,
    val recordBlocked: String? = null,
    val multiBlocked: String? = null,
)
