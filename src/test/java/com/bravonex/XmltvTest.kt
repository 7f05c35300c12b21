/*
 * Serves example/guide.xml from a local HttpServer, either plain or gzip-compressed. SmartXXmltv
 * reads it into a cache file of JSON rows, pages through them with next and deletes them with
 * discard. Channel rows start with 0 and programme rows with 1, and only programmes inside the
 * window passed to read are written.
 */
package com.bravonex

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmltvTest {
  private val host = Host()
  private val guide = File("example/guide.xml").readBytes()
  /**
   * Port 0 lets the system pick a free port, which read takes from server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val body = when (exchange.requestURI.path) {
        "/guide.xml" -> guide
        "/guide.gz" -> ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(guide) } }.toByteArray()
        else -> null
      }
      // Unknown paths get a 404 with length -1, which means no body.
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      body?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    start()
  }

  /**
   * Stops with no delay after each test.
   */
  @After
  fun stop() = server.stop(0)

  // News ends exactly at since and Film starts before until: both kept, as the bounds are inclusive.
  private fun read(path: String) = JSONObject(
    host.call("SmartXXmltv", "read", "http://127.0.0.1:${server.address.port}$path", 1781294400, 1781296200, "") as String
  )

  @Test
  fun readsGuideIntoCacheFile() {
    val result = read("/guide.xml")
    assertEquals(2, result.getInt("programmes"))
    assertEquals(1, result.getInt("skipped"))
    // The file holds two channel rows and the two programmes kept; the third programme is counted
    // as skipped.
    assertEquals(4, File(result.getString("file")).readLines().size)
  }

  @Test
  fun pagesThroughRowsThenDrainsOrDiscards() {
    val file = read("/guide.xml").getString("file")
    assertEquals("""[[0,"one","One"],[0,"two","Two – Films"]]""", host.call("SmartXXmltv", "next", file, 2))
    // Asking for five returns only the two programme rows that are left.
    assertEquals(2, JSONArray(host.call("SmartXXmltv", "next", file, 5) as String).length())
    // Once the rows run out, next returns an empty string and deletes the file.
    assertEquals("", host.call("SmartXXmltv", "next", file, 5))
    assertFalse(File(file).exists())
    val other = read("/guide.xml").getString("file")
    // discard deletes a file that was never paged through.
    host.call("SmartXXmltv", "discard", other)
    assertFalse(File(other).exists())
  }

  @Test
  fun timesOffsetsAndGzip() {
    // Gzip is found by its bytes; 21:00 +0200 is 19:00 UTC; Film has no stop and lasts an hour.
    val rows = File(read("/guide.gz").getString("file")).readLines().drop(2)
    // News runs 3600 seconds and ends at since; Film's stop is its start plus 3600, which equals
    // until.
    assertEquals(
      listOf("""[1,"one",1781290800,1781294400,"News","The day's news.","News"]""", """[1,"two",1781292600,1781296200,"Film",null,null]"""),
      rows
    )
  }

  @Test
  fun errorsReject() {
    assertEquals("HTTP 404", runCatching { read("/none.xml") }.exceptionOrNull()?.message)
    val outside = File.createTempFile("xmltv-", ".jsonl")
    // A temp file that read did not make is refused.
    assertEquals("Not a guide file", runCatching { host.call("SmartXXmltv", "next", outside.path, 5) }.exceptionOrNull()?.message)
  }
}
