package com.bravonex

import android.view.View
import android.widget.ScrollView
import com.facebook.react.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: registers the four packages as React Native does, carries out the calls in the file
 * that -Dcalls names, one JSON array a line, and prints what each gives back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val host = Host()
  // The file of the last guide read, which "$file" stands for.
  private var guide: Any? = null

  @Test
  fun run() {
    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      val call = JSONArray(line)
      val args = (1 until call.length()).map { call.get(it).let { a -> if (a == "\$file") guide else a } }
      val result = try {
        when (val name = call.getString(0)) {
          in host.modules -> host.call(name, call.getString(1), *args.drop(1).toTypedArray()).also {
            if (name == "SmartXXmltv" && call.getString(1) == "read") guide = JSONObject(it as String).getString("file")
          }
          in host.managers -> {
            val props = call.getJSONObject(3).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
            val frame = call.getJSONArray(4).let { f -> (0 until f.length()).map { f.getInt(it) } }
            host.view(name, call.getString(1), call.getString(2), props, frame).javaClass.simpleName
          }
          "focus" -> host.find(call.getString(1)).requestFocus().let { focus() }
          "key" -> host.key(call.getString(1)).let { focus() }
          else -> "unknown call"
        }
      } catch (e: Rejected) {
        "rejected ${e.code}: ${e.message}"
      }
      println("$line\n  -> $result")
    }
  }

  /** The focused view, with the scroll views it stands in and the rings round it. */
  private fun focus(): String = (listOf("focus on ${host.focused()}") +
    generateSequence(host.root.findFocus()?.parent) { it.parent }.mapNotNull {
      val id = (it as? View)?.getTag(R.id.view_tag_native_id)
      when (it) {
        is ScrollView -> "$id scrolled to ${it.scrollY}"
        is FocusRingView -> "ring $id shows"
        else -> null
      }
    }).joinToString(", ")
}
