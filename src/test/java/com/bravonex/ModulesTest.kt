/*
 * Calls SmartXFiles and SmartXAddress through Host.call, which waits on each promise. The tests
 * also reach the kept directory under filesDir directly, to plant .part files beside what the
 * module lists and a file one level above it.
 */
package com.bravonex

import com.facebook.react.bridge.ReadableArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private val host = Host()
  private val kept = File(host.context.filesDir, "kept")

  private fun files(method: String, vararg args: Any?) = host.call("SmartXFiles", method, *args)

  private fun list() = (files("list") as ReadableArray).toArrayList().toSet()

  @Test
  fun packagesHandOverModulesAndViewManagers() {
    // Names come in package order, with each package's modules before its view managers.
    assertEquals(listOf("SmartXAddress", "SmartXFiles", "SmartXXmltv", "SmartXFocusGroup", "SmartXFocusRing"),
      host.packages.flatMap { it.createNativeModules(host.context) + it.createViewManagers(host.context) }.map { it.name })
  }

  @Test
  fun macAddressIsUsableOrEmpty() {
    val mac = host.call("SmartXAddress", "macAddress") as String
    // The address must be six lowercase, colon-separated octets. The second digit's set is every
    // nibble with its 2 bit clear, so the locally administered bit is off.
    assertTrue(mac, mac.isEmpty() || Regex("[0-9a-f][014589cd](:[0-9a-f]{2}){5}").matches(mac))
  }

  @Test
  fun writesAndReadsFilesWhole() {
    files("write", "a.txt", "hello")
    assertEquals("hello", files("read", "a.txt"))
    assertNull(files("read", "missing.txt"))
  }

  @Test
  fun listLeavesOutPartsAndSweepsStaleOnes() {
    kept.mkdirs()
    val stale = File(kept, "b.1.part").apply { writeText("") }
    // Backdated by two hours (7,200,000 ms), so only this part is old enough to be swept; the
    // fresh one keeps its current time.
    stale.setLastModified(System.currentTimeMillis() - 2 * 3600_000)
    val fresh = File(kept, "b.2.part").apply { writeText("") }
    files("write", "b", "text")
    assertEquals(setOf("b"), list())
    assertFalse(stale.exists())
    assertTrue(fresh.exists())
  }

  @Test
  fun removesOneOrAll() {
    files("write", "a", "1")
    files("write", "b", "2")
    files("remove", "a")
    assertEquals(setOf("b"), list())
    files("removeAll")
    assertEquals(emptySet<String>(), list())
  }

  @Test
  fun refusesPaths() {
    // A name that climbs out with .. is rejected with code name. Reading ../a then yields null,
    // even though a file now exists at that spot above kept.
    assertEquals("name", runCatching { files("write", "../a", "x") }.exceptionOrNull().let { (it as Rejected).code })
    File(host.context.filesDir, "a").writeText("outside")
    assertNull(files("read", "../a"))
  }
}
