/*
 * Streams an XMLTV document through a pull parser and turns its channel and programme elements
 * into XmltvChannel and Programme values. The reader overload does all the work; the string and
 * stream overloads only wrap their input in a reader. Start and stop attributes go through a
 * per-call XmltvTimeCache backed by parseXmltvTime, and channel display names are remembered so
 * later programmes can carry them. Programmes are kept only if they overlap the requested window,
 * up to a cap, and are either collected into the result or handed to a callback that decides
 * whether they count.
 */
package tv.q.player.data.remote.epg

import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import java.util.UUID

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

import tv.q.player.data.model.Programme

object XmltvParser {
    /**
     * Upper bound on accepted programmes per parse; only programmes that pass the checks and the
     * callback count toward it.
     */
    const val DEFAULT_CAP = 80000
    /**
     * Reads only the 14-digit local date-time prefix; offsets are handled separately by offsetOf.
     */
    private val xmltvTimeNoTz = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    /**
     * The window spans 0 to Long.MAX_VALUE, so only the default cap and the channel and start
     * checks filter programmes.
     */
    fun parse(xml: String, playlistId: String): XmltvData =
        parse(StringReader(xml), playlistId, windowStartMs = 0L, windowEndMs = Long.MAX_VALUE)

    fun parse(
        stream: InputStream,
        playlistId: String,
        windowStartMs: Long,
        windowEndMs: Long,
        cap: Int = DEFAULT_CAP,
        stopAtCap: Boolean = false,
        onProgramme: ((Programme) -> Boolean)? = null,
    ): XmltvData {
        // The stream is always decoded as UTF-8, whatever encoding the XML prolog declares.
        return parse(
            InputStreamReader(stream, Charsets.UTF_8),
            playlistId = playlistId,
            windowStartMs = windowStartMs,
            windowEndMs = windowEndMs,
            cap = cap,
            stopAtCap = stopAtCap,
            onProgramme = onProgramme,
        )
    }

    fun parse(
        reader: Reader,
        playlistId: String,
        windowStartMs: Long,
        windowEndMs: Long,
        cap: Int = DEFAULT_CAP,
        stopAtCap: Boolean = false,
        onProgramme: ((Programme) -> Boolean)? = null,
    ): XmltvData {
        val parser = newPullParser()
        parser.setInput(reader)

        val channels = ArrayList<XmltvChannel>(256)
        // With a callback, programmes are never stored, so no capacity is preallocated.
        val programmes = ArrayList<Programme>(if (onProgramme == null) 4096 else 0)
        // Maps a channel id to its first display name; programmes only see names of channels
        // closed before them in the document.
        val displayNames = HashMap<String, String>(256)
        val timeCache = XmltvTimeCache(::parseXmltvTime)

        var event = parser.eventType
        var inChannel = false
        var inProgramme = false
        var currentChannelId = ""
        var currentIcon: String? = null
        var currentDisplayName: String? = null
        var progChannelId = ""
        var progStart = 0L
        var progStop = 0L
        var progTitle: String? = null
        var progDesc: String? = null
        val text = StringBuilder()
        // Names the text element currently open; while it is null, text events are ignored.
        var textTarget: String? = null
        var emittedProgrammes = 0

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> {
                        inChannel = true
                        currentChannelId = parser.getAttributeValue(null, "id") ?: ""
                        currentIcon = null
                        currentDisplayName = null
                    }
                    "icon" -> if (inChannel) currentIcon = parser.getAttributeValue(null, "src")
                    "display-name" -> if (inChannel) {
                        text.clear()
                        textTarget = "display-name"
                    }
                    "programme" -> {
                        inProgramme = true
                        progChannelId = parser.getAttributeValue(null, "channel") ?: ""
                        // An absent or unparseable start becomes 0, which later fails the start >
                        // 0 check and drops the programme.
                        progStart = timeCache[parser.getAttributeValue(null, "start")] ?: 0L
                        // Missing stop time: assume a 30 minute slot
                        progStop = timeCache[parser.getAttributeValue(null, "stop")] ?: (progStart + 30 * 60_000L)
                        progTitle = null
                        progDesc = null
                    }
                    "title" -> if (inProgramme) {
                        text.clear()
                        textTarget = "title"
                    }
                    "desc" -> if (inProgramme) {
                        text.clear()
                        textTarget = "desc"
                    }
                }
                // Text can arrive as several TEXT and CDATA chunks, so they are appended until the
                // matching end tag.
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> if (textTarget != null) {
                    text.append(parser.text)
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "display-name" -> {
                        if (inChannel) {
                            // With several display-name elements the last one wins, and a blank
                            // one leaves the name null.
                            currentDisplayName = unescape(text.toString().trim()).ifBlank { null }
                        }
                        textTarget = null
                    }
                    "channel" -> {
                        // Channels with a blank id are dropped entirely.
                        if (currentChannelId.isNotBlank()) {
                            channels += XmltvChannel(currentChannelId, currentDisplayName, currentIcon)
                            // putIfAbsent keeps the first name when an id repeats, although each
                            // repeated element still adds its own XmltvChannel.
                            currentDisplayName?.let { displayNames.putIfAbsent(currentChannelId, it) }
                        }
                        inChannel = false
                    }
                    "title" -> {
                        if (inProgramme) {
                            progTitle = unescape(text.toString().trim()).ifBlank { null }
                        }
                        textTarget = null
                    }
                    "desc" -> {
                        if (inProgramme) {
                            progDesc = unescape(text.toString().trim()).ifBlank { null }
                        }
                        textTarget = null
                    }
                    "programme" -> {
                        // Keeps programmes that overlap the window; for a window of 1000 to 2000,
                        // start 1500 and stop 2500 pass, while stop 1000 or start 2000 fail
                        // because both bounds are exclusive.
                        if (emittedProgrammes < cap && progChannelId.isNotBlank() && progStart > 0 && progStop > windowStartMs && progStart < windowEndMs) {
                            val title = progTitle ?: "Programme"
                            // A name-based UUID built from playlist, channel, start and title
                            // gives the same id when the same data is reparsed; programmes sharing
                            // all four get equal ids.
                            val id = UUID.nameUUIDFromBytes(
                                "$playlistId|$progChannelId|$progStart|$title".toByteArray(Charsets.UTF_8)
                            ).toString()
                            val programme = Programme(
                                id = id,
                                channelTvgId = progChannelId,
                                playlistId = playlistId,
                                title = title,
                                description = progDesc,
                                startMs = progStart,
                                endMs = progStop,
                                channelName = displayNames[progChannelId],
                            )
                            // With no callback every programme counts; a callback returning false
                            // drops the programme without using up the cap.
                            val accepted = onProgramme?.invoke(programme) ?: true
                            if (accepted) {
                                if (onProgramme == null) programmes += programme
                                emittedProgrammes++
                                if (stopAtCap && emittedProgrammes >= cap) {
                                    // This early return leaves the rest of the document unread, so
                                    // channels declared later are missing from the result.
                                    return XmltvData(channels, programmes)
                                }
                            }
                        }
                        // Reset on every programme end, rejected or not, so title and desc outside
                        // a programme are ignored.
                        inProgramme = false
                    }
                }
            }
            event = parser.next()
        }
        return XmltvData(channels, programmes)
    }

    fun parseXmltvTime(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim()
        return try {
            when {
                // Matches the form yyyyMMddHHmmss, a space, then an offset such as +0100; the
                // offset text starts at index 15.
                s.length >= 20 && s[14] == ' ' -> {
                    val dt = LocalDateTime.parse(s.substring(0, 14), xmltvTimeNoTz)
                    dt.atOffset(offsetOf(s.substring(15))).toInstant().toEpochMilli()
                }
                // Matches an offset attached straight after the 14 digits, as in
                // yyyyMMddHHmmss+HHMM, and is skipped when any space is present.
                s.length >= 19 && (s.contains('+') || s.contains('-')) && !s.contains(' ') -> {
                    val dt = LocalDateTime.parse(s.substring(0, 14), xmltvTimeNoTz)
                    dt.atOffset(offsetOf(s.substring(14))).toInstant().toEpochMilli()
                }
                // With no offset, the digits are read in the device's default time zone, and any
                // trailing characters are ignored.
                s.length >= 14 -> {
                    val dt = LocalDateTime.parse(s.substring(0, 14), xmltvTimeNoTz)
                    dt.atZone(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli()
                }
                else -> null
            }
        } catch (e: Exception) {
            // Malformed digits or an out-of-range offset yield null rather than failing the whole
            // parse.
            null
        }
    }

    /**
     * Accepts forms such as +HHMM, -HH:MM or HH; for example, -0530 gives sign -1, hours 5 and
     * minutes 30, so the result is ofHoursMinutes(-5, -30), and missing or non-numeric parts count
     * as 0.
     */
    private fun offsetOf(z: String): ZoneOffset {
        val t = z.trim().replace(":", "")
        val sign = if (t.startsWith("-")) -1 else 1
        val clean = t.trimStart('+', '-')
        val hours = clean.take(2).toIntOrNull() ?: 0
        val minutes = clean.drop(2).take(2).toIntOrNull() ?: 0
        return ZoneOffset.ofHoursMinutes(sign * hours, sign * minutes)
    }

    /**
     * Replaces the five predefined XML entity references, one replace pass per entity in the order
     * shown.
     */
    private fun unescape(s: String): String = s
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&apos;", "'")

    /**
     * Namespace awareness is off, so parser.name is the tag name exactly as written, prefix
     * included.
     */
    private fun newPullParser(): XmlPullParser {
        return try {
            XmlPullParserFactory.newInstance().apply { isNamespaceAware = false }.newPullParser()
        } catch (e: Throwable) {
            // Fall back to instantiating the kXML parser directly
            Class.forName("org.kxml2.io.KXmlParser")
                .getDeclaredConstructor()
                .newInstance() as XmlPullParser
        }
    }
}
