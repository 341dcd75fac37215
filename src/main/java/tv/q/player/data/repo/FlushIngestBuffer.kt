/*
 * Forwards the XMLTV row buffer and the Ref counters unchanged to the repository's
 * flushXmltvBatch.
 */
package tv.q.player.data.repo

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import tv.q.player.data.local.EpgEntity

/** Flushes the buffered XMLTV rows. */
internal suspend fun flushIngestBuffer(
    ingestContext: CoroutineContext,
    buf: ArrayList<EpgEntity>,
    repository: QRepository,
    changedRows: Ref.IntRef,
    flushMs: Ref.LongRef,
    flushCount: Ref.IntRef,
    written: Ref.IntRef,
) {
    // Ref holders are shared mutable boxes, so any counter update made by the callee is visible to
    // the caller afterwards.
    repository.flushXmltvBatch(
        ingestContext,
        buf,
        changedRows,
        flushMs,
        flushCount,
        written,
    )
}
