package com.bravonex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewTreeObserver
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.view.ReactViewGroup
import com.facebook.react.views.view.ReactViewManager

/**
 * Keeps the usual view props from ReactViewManager; the ring itself takes none.
 */
class FocusRingManager : ReactViewManager() {
  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): ReactViewGroup =
    FocusRingView(context)

  companion object {
    /**
     * The component name the JavaScript side uses for this view.
     */
    const val NAME = "SmartXFocusRing"
  }
}

/**
 * Draws a plain outline round its bounds while it or a view inside it has focus.
 */
class FocusRingView(context: Context) : ReactViewGroup(context) {
  private val ring = Paint().apply {
    style = Paint.Style.STROKE
    strokeWidth = WIDTH
    // Orange reads on dark and light backgrounds alike.
    color = 0xFFFF8C00.toInt()
  }

  // Any focus change in the window may be this view's own; a redraw checks.
  private val redraw = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ -> invalidate() }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    viewTreeObserver.addOnGlobalFocusChangeListener(redraw)
  }

  override fun onDetachedFromWindow() {
    viewTreeObserver.removeOnGlobalFocusChangeListener(redraw)
    super.onDetachedFromWindow()
  }

  override fun dispatchDraw(canvas: Canvas) {
    super.dispatchDraw(canvas)
    val half = WIDTH / 2
    if (hasFocus()) canvas.drawRect(half, half, width - half, height - half, ring)
  }

  private companion object {
    const val WIDTH = 4f
  }
}
