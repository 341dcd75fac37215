/*
 * Maps one key press to the next focus position as a pure function: the caller passes the current
 * zone and index, the pressed directions and each zone's item count, then keeps the returned Spot
 * for the next press. The checks run in the order right, left, down, up, so when several flags are
 * set the earliest one wins. A count of zero means that zone is empty and is skipped.
 */
package tv.q.player.ui.recordings

/**
 * Directional one-step focus movement between the hero, Later, shelf and side
 * zones. Vertical presses move along a zone's items and fall through to the
 * neighbouring zone; right reaches the side zone, left from it returns to the
 * shelf, else Later, else the hero. Kept pure so the rules are testable
 * off-screen: `toHub` tells the caller an UP left the top of the page.
 */
internal object CinemaFocus {
    const val Hero = 0
    const val Later = 1
    const val Shelf = 2
    const val Side = 3

    /**
     * index is the position within the zone; Hero and each zone's entry point always use 0.
     */
    data class Spot(val zone: Int, val index: Int, val toHub: Boolean = false)

    fun move(
        zone: Int,
        index: Int,
        down: Boolean,
        up: Boolean,
        right: Boolean,
        left: Boolean,
        hasHero: Boolean,
        later: Int,
        shelf: Int,
        side: Int,
    ): Spot = when {
        /**
         * Right resets to the first side item. Right from Side, or with an empty side zone, falls
         * through and changes nothing.
         */
        right && zone != Side && side > 0 -> Spot(Side, 0)
        left && zone == Side -> when {
            // The side index is clamped, so side item 4 with a 3-item shelf lands on Shelf 2.
            shelf > 0 -> Spot(Shelf, index.coerceAtMost(shelf - 1))
            later > 0 -> Spot(Later, 0)
            hasHero -> Spot(Hero, 0)
            else -> Spot(zone, index)
        }
        down -> when (zone) {
            Hero -> when {
                later > 0 -> Spot(Later, 0)
                shelf > 0 -> Spot(Shelf, 0)
                else -> Spot(zone, index)
            }
            // The last Later card drops to the first shelf item; with no shelf it stays.
            Later -> if (index + 1 < later) Spot(Later, index + 1)
                     else if (shelf > 0) Spot(Shelf, 0)
                     else Spot(zone, index)
            // The shelf bottom neither wraps nor moves to another zone.
            Shelf -> if (index + 1 < shelf) Spot(Shelf, index + 1)
                     else Spot(zone, index)
            Side -> run {
                val i = index + 1
                if (i < side) Spot(Side, i) else Spot(zone, index)
            }
            else -> Spot(zone, index)
        }
        up -> when (zone) {
            // The hero is the top of the page: up hands focus off.
            Hero -> Spot(zone, index, toHub = true)
            Later -> if (index > 0) Spot(Later, index - 1)
                     else if (hasHero) Spot(Hero, 0)
                     else Spot(zone, index, toHub = true)
            // Top of the shelves climbs to the last Later card, else the hero.
            Shelf -> if (index > 0) Spot(Shelf, index - 1)
                     else if (later > 0) Spot(Later, later - 1)
                     else if (hasHero) Spot(Hero, 0)
                     else Spot(zone, index, toHub = true)
            Side -> if (index > 0) Spot(Side, index - 1)
                    else Spot(zone, index, toHub = true)
            else -> Spot(zone, index, toHub = true)
        }
        else -> Spot(zone, index)
    }
}
