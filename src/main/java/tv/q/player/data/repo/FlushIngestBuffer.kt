/*
 * Forwards the XMLTV row buffer, the repository and the Ref counters unchanged to
 * QRepository.ingestXmltvFlush.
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
    QRepository.ingestXmltvFlush(
        ingestContext,
        buf,
        repository,
        changedRows,
        flushMs,
        flushCount,
        written,
    )
}
