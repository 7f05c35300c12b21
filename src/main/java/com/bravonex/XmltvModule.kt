package com.bravonex

import android.util.Xml
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStream
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Guides are read on a background thread.
 *
 * The parse stays here and its rows are written to a file in the cache directory,
 * so the XMLTV document never enters JavaScript; the JS thread only ever pages
 * through a short window of rows at a time.
 */
class XmltvModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    // Open readers of guide files, by path.
    private val readers = ConcurrentHashMap<String, BufferedReader>()
    // Guide files still being written, which the sweep must leave alone.
    private val writing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun getName() = "SmartXXmltv"

    @ReactMethod
    fun read(url: String, since: Double, until: Double, userAgent: String, promise: Promise) {
        // Each call gets its own thread, so a long download never blocks the bridge thread or
        // another guide.
        Thread({
            // One file per call
            val path = File(reactApplicationContext.cacheDir, "xmltv-${System.nanoTime()}.jsonl")
            // Registered before the sweep runs, so a sweep started by a concurrent read never
            // deletes this file while it is being written.
            writing.add(path.path)
            try {
                sweep(path)
                promise.resolve(readGuide(url, since.toLong(), until.toLong(), userAgent, path))
            } catch (e: Throwable) {
                // A failed read leaves no partial file behind; the finally block still drops it
                // from the set.
                path.delete()
                promise.reject("xmltv", e.message ?: e.javaClass.simpleName)
            } finally {
                writing.remove(path.path)
            }
        }, "smartx-xmltv").start()
    }

    /**
     * Resolves with up to [max] rows of a guide file as a JSON array, or with an
     * empty string once the file is drained.
     */
    @ReactMethod
    fun next(path: String, max: Double, promise: Promise) {
        Thread({
            try {
                val source = File(path)
                // Only guide files in the cache directory are read.
                require(
                    source.parentFile?.canonicalPath == reactApplicationContext.cacheDir.canonicalPath &&
                        source.name.startsWith("xmltv-")
                ) { "Not a guide file" }

                // The reader stays open between calls, so each call resumes at the line where the
                // last one stopped.
                val reader = readers.getOrPut(path) { source.bufferedReader(Charsets.UTF_8, BUFFER) }
                val rows = StringBuilder("[")
                var count = 0
                while (count < max.toInt()) {
                    val line = reader.readLine() ?: break
                    if (count > 0) rows.append(',')
                    rows.append(line)
                    count++
                }
                // No line at all means readLine hit end of file on its first try.
                if (count == 0) {
                    // The rows are drained. The file has served its purpose.
                    discard(path)
                    promise.resolve("")
                    return@Thread
                }
                rows.append(']')
                promise.resolve(rows.toString())
            } catch (e: Throwable) {
                // Any failure closes the reader and removes the file, so a later call finds
                // nothing to resume.
                discard(path)
                promise.reject("xmltv", e.message ?: e.javaClass.simpleName)
            }
        }, "smartx-xmltv").start()
    }

    /**
     * Closes the reader of a guide file and deletes the file, if it is one of ours.
     */
    @ReactMethod
    fun discard(path: String) {
        // Closed before the delete, so no open handle outlives the file.
        readers.remove(path)?.close()
        val file = File(path)
        if (file.parentFile?.canonicalPath == reactApplicationContext.cacheDir.canonicalPath &&
            file.name.startsWith("xmltv-")
        ) file.delete()
    }

    private fun sweep(keep: File) {
        // Only files last modified more than five minutes ago are removed.
        val stale = System.currentTimeMillis() - FRESH_MS
        reactApplicationContext.cacheDir.listFiles {
            it.name.startsWith("xmltv-") && it != keep
        }?.forEach {
            // Files still being read or written stay.
            if (!readers.containsKey(it.path) && it.path !in writing && it.lastModified() < stale) it.delete()
        }
    }

    /**
     * Downloads the guide with OkHttp and streams its rows into [file].
     */
    private fun readGuide(url: String, since: Long, until: Long, userAgent: String, file: File): String {
        // Derived from the shared React Native client, so it keeps that client's settings apart
        // from these timeouts.
        val client = OkHttpClientProvider.getOkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            // A stalled connection should not hang for good.
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS) // no overall limit: large guides take long
            .build()

        // Falls back to a player's agent when the given one is empty, too long or not printable ASCII.
        val agent = userAgent.trim().takeIf {
            // OkHttp rejects header values holding control or non-ASCII characters, so only codes
            // 32 to 126 pass.
            it.isNotEmpty() && it.length <= 300 && it.all { char -> char.code in 32..126 }
        } ?: DEFAULT_AGENT

        client.newCall(Request.Builder().url(url).header("User-Agent", agent).build())
            .execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                val body = response.body ?: error("The guide answered with nothing")
                // UTF-8 regardless of the platform default.
                file.bufferedWriter(Charsets.UTF_8, BUFFER).use { sink ->
                    return parse(unpacked(body.byteStream()), since, until, sink, file)
                }
            }
    }

    private fun unpacked(raw: InputStream): InputStream {
        val stream = BufferedInputStream(raw, BUFFER)
        // Peeks two bytes and rewinds, so a plain stream is parsed from its first byte. A stream
        // shorter than two bytes reads -1 and is treated as plain.
        stream.mark(2)
        val a = stream.read()
        val b = stream.read()
        stream.reset()
        // Gzip is detected by its magic bytes, whatever the response headers say.
        return if (a == 0x1f && b == 0x8b) BufferedInputStream(GZIPInputStream(stream, BUFFER), BUFFER) else stream
    }

    /**
     * A pull parser rather than DOM: a DOM would have to hold the whole guide in memory.
     */
    private fun parse(input: InputStream, since: Long, until: Long, sink: BufferedWriter, file: File): String {
        val parser = Xml.newPullParser()
        // Element names are matched without namespace handling.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // Android's parser comes with DOCTYPE processing on, which refuses every entity defined below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
        // Not every parser supports this feature; a refusal is ignored and parsing stays strict.
        runCatching { parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true) }
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(input, null)
        // Real feeds carry HTML entities that are not XML's.
        for ((name, value) in COMMON_ENTITIES) {
            // Defined after setInput, as the pull parser API requires; an entity the parser
            // refuses is skipped.
            runCatching { parser.defineEntityReplacementText(name, value) }
        }

        var count = 0
        var skipped = 0
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "channel" -> {
                        val id = parser.getAttributeValue(null, "id")
                        val name = channelName(parser)
                        if (!id.isNullOrEmpty() && !name.isNullOrEmpty()) {
                            // Each row is one JSON array on its own line: [0, id, name] for a
                            // channel, [1, channel, start, stop, title, desc, category] for a
                            // programme. That lets next join lines with commas into a valid array.
                            sink.write(JSONArray().put(0).put(id).put(name).toString()); sink.newLine()
                        }
                    }
                    "programme" -> {
                        val channel = parser.getAttributeValue(null, "channel")
                        val start = xmltvTime(parser.getAttributeValue(null, "start"))
                        // Without a stop time, a programme is taken to last an hour.
                        val stop = start?.let { xmltvTime(parser.getAttributeValue(null, "stop")) ?: it + 3600 }

                        // Bounds are inclusive: with since at 1000, a programme ending exactly at
                        // 1000 is kept.
                        if (channel.isNullOrEmpty() || start == null || stop == null || stop < since || start > until) {
                            // Consumes the whole element, so its children never reach the outer
                            // loop.
                            skip(parser)
                            skipped++
                        } else {
                            val depth = parser.depth
                            var title: String? = null
                            var desc: String? = null
                            var category: String? = null
                            while (true) {
                                val e = parser.next()
                                // The end tag at the programme's own depth closes it; the outer
                                // loop's next call moves past it.
                                if (e == XmlPullParser.END_DOCUMENT || e == XmlPullParser.END_TAG && parser.depth == depth) break
                                if (e != XmlPullParser.START_TAG) continue
                                when (parser.name) {
                                    "title" -> if (title == null) title = text(parser)
                                    "desc" -> if (desc == null) desc = text(parser)
                                    "category" -> if (category == null) category = text(parser)
                                }
                            }
                            // Descriptions are cut to MAX_DESCRIPTION characters.
                            sink.write(
                                JSONArray().put(1).put(channel).put(start).put(stop)
                                    .put(title ?: "").put(desc?.take(MAX_DESCRIPTION) ?: JSONObject.NULL)
                                    .put(category ?: JSONObject.NULL).toString()
                            )
                            sink.newLine()
                            count++
                        }
                    }
                }
            }
            event = parser.next()
        }
        // Channels are written but not counted.
        return JSONObject()
            .put("file", file.path)
            .put("programmes", count)
            .put("skipped", skipped)
            .toString()
    }

    // The first display-name of a channel element.
    private fun channelName(parser: XmlPullParser): String? {
        val depth = parser.depth
        var name: String? = null
        while (true) {
            when (parser.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.END_TAG -> if (parser.depth == depth) break
                XmlPullParser.START_TAG -> if (parser.name == "display-name" && name == null) name = text(parser)
            }
        }
        return name
    }

    // The text content of the current element, trimmed.
    private fun text(parser: XmlPullParser): String {
        val depth = parser.depth
        val out = StringBuilder()
        while (true) {
            when (parser.next()) {
                // Text may arrive in several events; they are joined before trimming.
                XmlPullParser.TEXT -> out.append(parser.text)
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.END_TAG -> if (parser.depth == depth) break
            }
        }
        return out.toString().trim()
    }

    private fun skip(parser: XmlPullParser) {
        val depth = parser.depth
        while (true) {
            val e = parser.next()
            if (e == XmlPullParser.END_DOCUMENT) return
            if (e == XmlPullParser.END_TAG && parser.depth == depth) return
        }
    }

    /**
     * Parses an XMLTV time such as `20260612210000 +0200` into epoch seconds.
     */
    private fun xmltvTime(raw: String?): Long? {
        val match = TIME.find(raw?.trim() ?: return null) ?: return null
        // With a sign present the regex always captures the hour part; a missing minute part
        // counts as zero.
        val (y, mo, d, h, mi, s, sign, oh, om) = match.destructured

        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utc.clear() // would otherwise have kept the milliseconds of this moment
        // Calendar months start at zero; missing seconds count as zero.
        utc.set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), s.ifEmpty { "0" }.toInt())
        var epoch = utc.timeInMillis / 1000

        if (sign.isNotEmpty()) {
            val minutes = (oh.toIntOrNull() ?: return epoch) * 60 + (om.ifEmpty { "0" }.toIntOrNull() ?: 0)
            // Local time minus its offset gives UTC: 21:00 +0200 becomes 19:00 UTC, 7200 seconds
            // less.
            epoch -= (if (sign == "-") -1 else 1) * minutes * 60
        }
        return epoch
    }

    companion object {
        // Date and time with optional seconds, then an optional Z or numeric offset.
        private val TIME = Regex("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})?\\s*(?:Z|([+-])(\\d{1,2}):?(\\d{2})?)?")
        /**
         * 64 KiB, 65536 bytes, for every reader, writer and stream.
         */
        private const val BUFFER = 64 * 1024
        /**
         * Five minutes, 300000 ms.
         */
        private const val FRESH_MS = 5 * 60_000L
        private const val MAX_DESCRIPTION = 400
        private const val DEFAULT_AGENT = "VLC/3.0.20 LibVLC/3.0.20"

        // HTML entities that feeds use without declaring them.
        private val COMMON_ENTITIES = mapOf(
            "nbsp" to "\u00A0", "shy" to "", "ndash" to "\u2013", "mdash" to "\u2014",
            "hellip" to "\u2026", "laquo" to "\u00AB", "raquo" to "\u00BB",
            "ldquo" to "\u201C", "rdquo" to "\u201D", "lsquo" to "\u2018",
            "rsquo" to "\u2019", "bull" to "\u2022", "middot" to "\u00B7",
            "eacute" to "\u00E9", "egrave" to "\u00E8", "agrave" to "\u00E0",
            "uuml" to "\u00FC", "ouml" to "\u00F6", "auml" to "\u00E4",
            "szlig" to "\u00DF", "deg" to "\u00B0", "euro" to "\u20AC",
            "copy" to "\u00A9", "reg" to "\u00AE", "trade" to "\u2122",
        )
    }
}
