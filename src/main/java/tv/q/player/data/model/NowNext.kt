/*
 * Pairs a current programme with the next one; either may be null.
 */
package tv.q.player.data.model

data class NowNext(val now: Programme?, val next: Programme?)
