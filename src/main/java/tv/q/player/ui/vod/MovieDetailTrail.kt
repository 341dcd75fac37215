/*
 * Keeps the movie detail currently shown, along with a counter that numbers each new visit, and
 * turns both into a flat list of strings. push swaps the single visit for a new one numbered by
 * the counter, so earlier visits are not kept. restore rebuilds a trail from the output of save
 * after checking its shape and its numbering.
 */
package tv.q.player.ui.vod

/** État visible puis suite(s) de films suggérés ; les états précédents sont détruits. */
internal class MovieDetailTrail private constructor(
    private val visits: List<MovieDetailVisit>,
    private val nextSequence: Long,
) {
    val current get() = visits.last()
    val canPop get() = false

    fun push(movieId: String): MovieDetailTrail {
        // Pushing the movie already shown returns the same trail, so the counter does not advance.
        if (movieId == current.movieId) return this
        // Stops the increment below from overflowing.
        check(nextSequence < Long.MAX_VALUE)
        return MovieDetailTrail(
            visits = listOf(MovieDetailVisit(nextSequence, movieId)),
            nextSequence = nextSequence + 1,
        )
    }

    fun pop(): MovieDetailTrail = this

    /**
     * The layout is the counter, then one sequence and id pair per visit; for example, start("a")
     * followed by push("b") saves as [2, 1, b].
     */
    fun save(): List<String> =
        listOf(nextSequence.toString()) +
            visits.flatMap { listOf(it.sequence.toString(), it.movieId) }

    companion object {
        @JvmStatic
        fun start(movieId: String): MovieDetailTrail = MovieDetailTrail(
            visits = listOf(MovieDetailVisit(0, movieId)),
            nextSequence = 1,
        )

        @JvmStatic
        fun restore(saved: List<String>): MovieDetailTrail {
            require(saved.size >= 3 && saved.size % 2 == 1)
            val next = saved.first().toLong()
            val visits = saved.drop(1).chunked(2).map { (sequence, movieId) ->
                MovieDetailVisit(sequence.toLong(), movieId)
            }
            // Each sequence must be below the saved counter and unique, so [2, 1, b] passes while
            // [1, 1, b] fails.
            require(visits.all { it.sequence in 0 until next })
            require(visits.map { it.sequence }.distinct().size == visits.size)
            // Only the last visit is kept, which matches the single-visit shape that push
            // produces.
            return MovieDetailTrail(
                visits = listOf(visits.last()),
                nextSequence = next,
            )
        }
    }
}
