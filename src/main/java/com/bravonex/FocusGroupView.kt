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
  private val exits = HashMap<Int, String>()
  private var stops = emptySet<String>()
  // The view inside that last had focus.
  private var last: View? = null

  fun setPreferredId(value: String?) { preferred = value }

  fun setRememberLast(value: Boolean) { remember = value }

  fun setCentre(value: Boolean) { centred = value }

  fun setExitLeft(value: String?) = exit(FOCUS_LEFT, value)

  fun setExitRight(value: String?) = exit(FOCUS_RIGHT, value)

  fun setExitUp(value: String?) = exit(FOCUS_UP, value)

  fun setExitDown(value: String?) = exit(FOCUS_DOWN, value)

  /** Directions by name, e.g. "left,up". */
  fun setStop(value: String?) {
    stops = value?.lowercase()?.split(Regex("[^a-z]+"))?.toSet() ?: emptySet()
  }

  private fun exit(direction: Int, value: String?) {
    if (value == null) exits.remove(direction) else exits[direction] = value
  }

  private fun inside(view: View?): Boolean {
    var parent = view?.parent
    while (parent != null) {
      if (parent === this) return true
      parent = parent.parent
    }
    return false
  }

  /** Where focus coming in lands: the remembered view while it is inside, else the preferred one. */
  private fun entry(): View? =
    last?.takeIf { remember && inside(it) } ?: preferred?.let { ReactFindViewUtil.findView(this, it) }

  override fun focusSearch(focused: View?, direction: Int): View? {
    val found = super.focusSearch(focused, direction)
    if (inside(found)) return found
    val name = when (direction) {
      FOCUS_LEFT -> "left"
      FOCUS_RIGHT -> "right"
      FOCUS_UP -> "up"
      FOCUS_DOWN -> "down"
      else -> return found
    }
    exits[direction]?.let { id -> ReactFindViewUtil.findView(rootView, id)?.let { return it } }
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
    var parent = focused.parent
    while (parent != null && parent !is ScrollView && parent !is HorizontalScrollView) parent = parent.parent
    val scroller = parent as? ViewGroup ?: return
    val box = Rect()
    focused.getDrawingRect(box)
    scroller.offsetDescendantRectToMyCoords(focused, box)
    if (scroller is ScrollView) scroller.scrollTo(scroller.scrollX, box.centerY() - scroller.height / 2)
    else scroller.scrollTo(box.centerX() - scroller.width / 2, scroller.scrollY)
  }
}
