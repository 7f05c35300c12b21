package com.bravonex

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import com.facebook.react.uimanager.util.ReactFindViewUtil
import com.facebook.react.views.view.ReactViewGroup

/**
 * A group of focusable views moved through with a D-pad. Focus coming in lands on the
 * remembered or preferred view; a move that would leave the group goes to the exit named for
 * its direction, stays put where the direction is stopped, and otherwise goes where Android sends it.
 */
class FocusGroupView(context: Context) : ReactViewGroup(context) {
  private var preferred: String? = null
  private var remember = false
  private var centred = false
  // Exit nativeIDs by direction name.
  private val exits = HashMap<String, String>()
  private var stops = emptySet<String>()
  // The view inside that last had focus.
  private var last: View? = null

  fun setPreferredId(value: String?) { preferred = value }

  fun setRememberLast(value: Boolean) { remember = value }

  fun setCentre(value: Boolean) { centred = value }

  fun setExitLeft(value: String?) = exit("left", value)

  fun setExitRight(value: String?) = exit("right", value)

  fun setExitUp(value: String?) = exit("up", value)

  fun setExitDown(value: String?) = exit("down", value)

  /** Directions by name, e.g. "left,up". */
  fun setStop(value: String?) {
    stops = value?.lowercase()?.split(Regex("[^a-z]+"))?.toSet() ?: emptySet()
  }

  private fun exit(direction: String, value: String?) {
    if (value == null) exits.remove(direction) else exits[direction] = value
  }

  private fun inside(view: View?) = generateSequence(view?.parent) { it.parent }.any { it === this }

  /** Where focus coming in lands: the remembered view while it is inside, else the preferred one. */
  private fun entry(): View? =
    last?.takeIf { remember && inside(it) } ?: preferred?.let { ReactFindViewUtil.findView(this, it) }

  override fun focusSearch(focused: View?, direction: Int): View? {
    val found = super.focusSearch(focused, direction)
    if (inside(found)) return found
    val name = NAMES[direction] ?: return found
    exits[name]?.let { id -> ReactFindViewUtil.findView(rootView, id)?.let { return it } }
    return if (name in stops) focused else found
  }

  /** While focus is outside, only the entry view is offered to a D-pad move coming in. */
  override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
    val target = if (hasFocus()) null else entry()
    if (target != null) target.addFocusables(views, direction, focusableMode)
    else super.addFocusables(views, direction, focusableMode)
  }

  override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean =
    entry()?.requestFocus(direction, previouslyFocusedRect) == true ||
      super.onRequestFocusInDescendants(direction, previouslyFocusedRect)

  override fun requestChildFocus(child: View?, focused: View?) {
    super.requestChildFocus(child, focused)
    last = focused
    if (centred && focused != null) centre(focused)
  }

  /** Scrolls the nearest scrolling parent so that [focused] stands in its middle. */
  private fun centre(focused: View) {
    val scroller = generateSequence(focused.parent) { it.parent }
      .firstOrNull { it is ScrollView || it is HorizontalScrollView } as? ViewGroup ?: return
    val box = Rect()
    focused.getDrawingRect(box)
    scroller.offsetDescendantRectToMyCoords(focused, box)
    if (scroller is ScrollView) scroller.scrollTo(scroller.scrollX, box.centerY() - scroller.height / 2)
    else scroller.scrollTo(box.centerX() - scroller.width / 2, scroller.scrollY)
  }

  private companion object {
    val NAMES = mapOf(FOCUS_LEFT to "left", FOCUS_RIGHT to "right", FOCUS_UP to "up", FOCUS_DOWN to "down")
  }
}
