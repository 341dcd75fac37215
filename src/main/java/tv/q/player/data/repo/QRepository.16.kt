/*
 * Downloads a playlist's XMLTV guide, matches each programme to one of the playlist's channels and
 * writes the matches to the EPG table in bounded batches. ingestXmltv builds a time window from
 * the settings and indexes the playlist's channels for matching. It then opens the HTTP response,
 * detects gzip, and streams parsed programmes into a buffer that the local flush function drains
 * through upsertAll. Counters shared by the callback and flush decide, after the last flush,
 * whether the ingest failed, and they feed the final log line.
 */
package tv.q.player.data.repo

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.util.ArrayList
import java.util.zip.GZIPInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import tv.q.player.data.epg.EpgIngestPolicy
import tv.q.player.data.epg.EpgUpdateState
import tv.q.player.data.local.EpgEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.remote.epg.XmltvParser

class QRepository(ctx: Context) {
  val settings = SettingsStore(ctx)
  private val db = DbHolder.get(ctx)
  val catalog = db.catalog()
  val epg = db.epg()

  val epgUpdates = EpgUpdateState(ctx)
  private var activeEpgNotice: Long? = null

  private val epgHttp: OkHttpClient = QRepository.okHttp()

  companion object {
    fun okHttp(): OkHttpClient = tv.q.player.player.PlaylistRouting.decorate(OkHttpClient.Builder()
      .dns(tv.q.player.net.QDns)
      .connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
      .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
      .followRedirects(true)
      .build())
  }

  private suspend fun ingestXmltv(p: PlaylistEntity, url: String, windowHours: Int? = null) {
    // The caller's coroutine context is kept so the non-suspending parser callback can check for
    // cancellation and runBlocking can run flush under the same job.
    val raised = coroutineContext
    val startedAt = System.currentTimeMillis()
    // An explicit windowHours wins, and a settings read that throws falls back to 24. The result
    // is clamped, so 200 becomes 168 and 6 becomes 12, and 24 hours gives windowTo = startedAt +
    // 86,400,000 ms.
    var w = windowHours ?: try { settings.epgWindowHours() } catch (_: Throwable) { 24 }
    w = w.coerceIn(12, 168)
    // Listings from the last 12 hours are kept as well.
    val windowFrom = startedAt - 43_200_000L
    val windowTo = startedAt + w * 60L * 60L * 1000L
    val channels = catalog.channelTvgPairs(p.id).map { row ->
      EpgMatch.ChannelKey(row.id, row.name, row.tvgId)
    }
    val byTvg = EpgMatch.index(channels)
    val matchCache = EpgMatchCache { tvgId, name -> EpgMatch.resolve(byTvg, tvgId, name) }
    Log.i("QRepo", "epg matching channels=${channels.size}")
    val maxBufferedProgrammes = EpgIngestPolicy.maxBufferedProgrammes()
    val buffer = ArrayList<EpgEntity>(maxBufferedProgrammes)
    var rows = 0
    var flushes = 0
    var flushMs = 0L
    var changedRows = 0
    // Writes the buffered programmes and updates the ingest counters.
    suspend fun flush() {
      if (buffer.isEmpty()) return
      raised.ensureActive()
      val t0 = System.currentTimeMillis()
      // toList hands upsertAll a copy, so clearing the buffer afterwards leaves the written batch
      // intact; changedRows sums what upsertAll returns, while rows counts buffered entries.
      changedRows += epg.upsertAll(buffer.toList())
      rows += buffer.size
      flushes += 1
      flushMs += System.currentTimeMillis() - t0
      buffer.clear()
    }
    setProgress("Loading TV guide\u2026")
    Log.i("QRepo", "epg ingest start")
    val userAgent = p.userAgent
    val setupStartedAt = System.currentTimeMillis()
    val req = XmltvRequest.build(url, userAgent, p.id)
    epgHttp.newCall(req).execute().use { response ->
      if (!response.isSuccessful) {
        throw IllegalStateException("HTTP ${response.code} retrieving TV guide")
      }
      Log.i("QRepo", "epg response ready setupMs=${System.currentTimeMillis() - setupStartedAt}")
      activeEpgNotice?.let { epgUpdates.progress(it, "Reading listings") }
      val rawSource = response.body?.byteStream() ?: throw IllegalStateException("Empty body")
      val stream = BufferedInputStream(rawSource)
      // Marking before the two-byte peek and resetting afterwards means the parser still sees the
      // first bytes; 0x1F 0x8B is the gzip header.
      stream.mark(4); val h0 = stream.read(); val h1 = stream.read(); stream.reset()
      val gzipMagic = (h0 == 0x1F && h1 == 0x8B)
      val isGzipByHeaderOrUrl = gzipMagic || url.endsWith(".gz", true) || url.contains(".xml.gz", true) ||
        response.header("Content-Type").orEmpty().contains("gzip", true)
      val gz = if (isGzipByHeaderOrUrl) GZIPInputStream(stream) else stream
      XmltvParser.parse(gz, p.id, windowFrom, windowTo, 120_000, true) { pr ->
              raised.ensureActive()
              // A programme whose tvg id and name resolve to no channel is not buffered, and the
              // callback returns false for it.
              val channelId = matchCache.resolve(pr.channelTvgId, pr.channelName) ?: return@parse false
              buffer += EpgEntity(
                id = pr.id, channelTvgId = pr.channelTvgId,
                channelId = channelId, playlistId = p.id,
                title = pr.title, description = pr.description,
                startUtcMs = pr.startMs, endUtcMs = pr.endMs
              )
              // Flushing as soon as the buffer reaches maxBufferedProgrammes keeps memory bounded.
              if (buffer.size >= maxBufferedProgrammes) { runBlocking(raised) { flush() } }
              true
            }
    }
    // Drains the final partial batch left after parsing ends.
    flush()
    // This check runs before pruning and before the refresh time is saved, so a guide with no
    // matching programmes changes neither.
    if (rows <= 0) throw IllegalStateException("No matching guide programmes; previous guide retained")
    val cutoff = windowFrom
    if (EpgIngestPolicy.keepExistingWhileUpdating()) epg.dropOutsideWindow(p.id, cutoff, Long.MAX_VALUE)
    settings.setLastEpgRefreshAt(startedAt, p.id)
    // capReached only compares rows with the 120,000 figure that is also passed to the parser.
    Log.i(
      "QRepo",
      "epg ingest done programmes=$rows durationMs=${System.currentTimeMillis() - startedAt} flushes=$flushes flushMs=$flushMs capReached=${rows >= 120_000} changedRows=$changedRows"
    )
  }

}
