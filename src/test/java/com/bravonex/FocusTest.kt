/*
 * Checks FocusGroupView and FocusRingView on screens built with Host.view, which sets props
 * through the managers and lays views out at their frames. Host.key then moves focus by
 * focusSearch and requestFocus, and each test checks the nativeID that ends up focused, a
 * ScrollView's offset or what the ring draws.
 */
package com.bravonex

import android.graphics.Canvas
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusTest {
  private val host = Host()

  /** x | group g: a b c | y, and z below a; each view 100 square. */
  private fun screen(props: Map<String, Any?>): Host {
    host.view("View", "x", "root", mapOf("focusable" to true), listOf(0, 0, 100, 100))
    host.view("SmartXFocusGroup", "g", "root", props, listOf(200, 0, 600, 100))
    for ((i, id) in listOf("a", "b", "c").withIndex()) {
      host.view("View", id, "g", mapOf("focusable" to true), listOf(i * 200, 0, 100, 100))
    }
    host.view("View", "y", "root", mapOf("focusable" to true), listOf(1000, 0, 100, 100))
    host.view("View", "z", "root", mapOf("focusable" to true), listOf(200, 300, 100, 100))
    return host
  }

  @Test
  fun focusComingInLandsOnPreferredView() {
    screen(mapOf("preferredId" to "c")).find("x").requestFocus()
    // x lies outside g, so g offers the search only its entry view c, even though a is nearer.
    assertEquals("c", host.key("right"))
  }

  @Test
  fun rememberedViewWinsOverPreferredView() {
    screen(mapOf("preferredId" to "c", "rememberLast" to true)).find("b").requestFocus()
    // Focusing b records it as last; left to a updates last, left again leaves for x, and right
    // comes back to the remembered a rather than the preferred c.
    assertEquals(listOf("a", "x", "a"), listOf("left", "left", "right").map(host::key))
  }

  @Test
  fun exitsNameWhereFocusGoesAndStopHoldsIt() {
    screen(mapOf("exitDown" to "y", "exitUp" to "x", "stop" to "left,up")).find("a").requestFocus()
    // exitDown beats Android's choice z; exitUp beats stop; stop holds left; an unset exit is Android's.
    assertEquals("y", host.key("down"))
    // Focus is put back on a before each move, because the move before it left focus outside the
    // group.
    host.find("a").requestFocus()
    assertEquals("x", host.key("up"))
    host.find("a").requestFocus()
    assertEquals(listOf("a", "b", "c", "y"), listOf("left", "right", "right", "right").map(host::key))
  }

  @Test
  fun centreScrollsFocusedViewToMiddle() {
    host.view("ScrollView", "s", "root", emptyMap(), listOf(0, 0, 600, 300))
    host.view("SmartXFocusGroup", "g", "s", mapOf("centre" to true), listOf(0, 0, 600, 1000))
    for (i in 0..4) host.view("View", "i$i", "g", mapOf("focusable" to true), listOf(0, i * 200, 600, 200))
    host.find("i2").requestFocus()
    // i2 spans 400 to 600 in s, so its centre is 500; taking away half of s's 300 height gives
    // 350, which is within the 700 that s can scroll.
    assertEquals(350, host.find("s").scrollY)
  }

  @Test
  fun ringShowsWhileFocusIsInside() {
    val ring = host.view("SmartXFocusRing", "r", "root", emptyMap(), listOf(0, 0, 300, 300))
    host.view("View", "in", "r", mapOf("focusable" to true), listOf(100, 100, 100, 100))
    host.view("View", "out", "root", mapOf("focusable" to true), listOf(400, 0, 100, 100))
    // The colours of the rectangles that the ring draws.
    val drawn = {
      val colours = mutableListOf<Int>()
      ring.draw(object : Canvas() {
        // Records each drawRect call instead of drawing, so the list holds one colour for each
        // rectangle painted.
        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
          colours += paint.color
        }
      })
      colours
    }
    host.find("in").requestFocus()
    assertEquals(listOf(0xFFFF8C00.toInt()), drawn())
    host.find("out").requestFocus()
    // With focus on out, r has no focus, so dispatchDraw adds no rectangle.
    assertEquals(emptyList<Int>(), drawn())
  }
}
