/*
 * Caps VOD auto-retries: the first delayMs call after reset starts a three-minute window, and no
 * delay that would end past that window is granted.
 */
package tv.q.player.player

import tv.q.player.ui.player.PlayerStall

/** Bounds player auto-retry for VOD so a dead stream cannot live-loop. */
class VodRetryBudget {
    private var startedAt = -1L
    private var cooldownAt = -1L

    fun reset() {
        startedAt = -1L
        cooldownAt = -1L
    }

    /**
     * Null means stop. Attempts 0 to 5 use PlayerStall step attempt+1, attempt 6 first waits a 30
     * s cooldown, attempts 7 and 8 use steps 2 and 3, and attempt 9 onward stops.
     */
    fun delayMs(attempts: Int, now: Long): Long? {
        if (startedAt < 0L) startedAt = now
        if (expired(now)) return null
        if (attempts >= BonusRetries + 6) return null
        val next = attempts + 1
        val delay = if (next <= 6) {
            PlayerStall.delayMs(next)
        } else {
            if (cooldownAt < 0L) cooldownAt = now
            val cooldownDelay = if (inCooldown(attempts, now)) {
                cooldownAt + CooldownMs - now
            } else {
                PlayerStall.delayMs(attempts - 5)
            }
            cooldownDelay
        }
        // For example, with start 0, now 170000 and delay 30000, the sum 200000 passes 180000, so
        // the result is null.
        return delay.takeIf { now + it - startedAt < WindowMs }
    }

    // The cooldown applies only on the first attempt after the regular retries.
    fun inCooldown(attempts: Int, now: Long): Boolean =
        attempts == 6 &&
            cooldownAt >= 0L &&
            now < cooldownAt + CooldownMs

    fun expired(now: Long): Boolean =
        startedAt >= 0L && now - startedAt >= WindowMs

    companion object {
        const val BonusRetries = 3
        const val WindowMs = 3 * 60_000L
        const val CooldownMs = 30_000L
    }
}
