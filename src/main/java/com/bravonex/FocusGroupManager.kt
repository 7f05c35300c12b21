/*
 * Exposes FocusGroupView to JavaScript as a React view: it keeps the ordinary view handling of
 * ReactViewManager, makes a FocusGroupView for each instance, and passes each of its eight props
 * straight to the matching setter on that view.
 */
package com.bravonex

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.view.ReactViewGroup
import com.facebook.react.views.view.ReactViewManager

class FocusGroupManager : ReactViewManager() {
  override fun getName(): String = NAME

  /**
   * Returning FocusGroupView here is what lets the casts in every prop setter succeed; a view of
   * any other type would have its props dropped without error.
   */
  override fun createViewInstance(context: ThemedReactContext): ReactViewGroup =
    FocusGroupView(context)

  /**
   * String props such as this one arrive as null when unset, and the boolean props below arrive as
   * false.
   */
  @ReactProp(name = "preferredId")
  fun setPreferredId(view: ReactViewGroup, value: String?) {
    (view as? FocusGroupView)?.setPreferredId(value)
  }

  @ReactProp(name = "rememberLast")
  fun setRememberLast(view: ReactViewGroup, value: Boolean) {
    (view as? FocusGroupView)?.setRememberLast(value)
  }

  @ReactProp(name = "centre")
  fun setCentre(view: ReactViewGroup, value: Boolean) {
    (view as? FocusGroupView)?.setCentre(value)
  }

  @ReactProp(name = "exitLeft")
  fun setExitLeft(view: ReactViewGroup, value: String?) {
    (view as? FocusGroupView)?.setExitLeft(value)
  }

  @ReactProp(name = "exitRight")
  fun setExitRight(view: ReactViewGroup, value: String?) {
    (view as? FocusGroupView)?.setExitRight(value)
  }

  @ReactProp(name = "exitUp")
  fun setExitUp(view: ReactViewGroup, value: String?) {
    (view as? FocusGroupView)?.setExitUp(value)
  }

  @ReactProp(name = "exitDown")
  fun setExitDown(view: ReactViewGroup, value: String?) {
    (view as? FocusGroupView)?.setExitDown(value)
  }

  @ReactProp(name = "stop")
  fun setStop(view: ReactViewGroup, value: String?) {
    (view as? FocusGroupView)?.setStop(value)
  }

  companion object {
    const val NAME = "SmartXFocusGroup"
  }
}
