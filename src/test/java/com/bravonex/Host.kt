package com.bravonex

import android.app.Activity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ScrollView
import com.facebook.react.R
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.util.ReactFindViewUtil
import com.facebook.react.views.view.ReactViewManager
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * React Native's own ScrollView sends its scroll events through a UIManager that this host lacks;
 * the plain ScrollView that it extends stands in for it.
 */
class ScrollViewManager : ViewGroupManager<ScrollView>() {
  override fun getName() = "ScrollView"
  override fun createViewInstance(context: ThemedReactContext) = ScrollView(context)
}

/** A promise's rejection, as JavaScript gets it. */
class Rejected(val code: String?, message: String?) : Exception(message)

/**
 * Does the React Native host's part, for the tests and the example: the context and feature
 * flags, the four packages registered, module calls by name with a Promise, views made by their
 * managers with a nativeID, props and a frame, and D-pad moves.
 */
class Host {
  init {
    ReactNativeFeatureFlagsForTests.setUp()
  }

  val context = BridgeReactContext(RuntimeEnvironment.getApplication())
  val packages = listOf(AddressPackage(), FilesPackage(), XmltvPackage(), FocusGroupPackage())
  val modules = packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }
  val managers: Map<String, ViewManager<*, *>> =
    packages.flatMap { it.createViewManagers(context) }.associateBy { it.name } +
      mapOf("View" to ReactViewManager(), "ScrollView" to ScrollViewManager())
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val themed = ThemedReactContext(context, activity)
  private var tags = 1
  val root = view("View", "root", null, emptyMap(), listOf(0, 0, 1920, 1080)).also { activity.setContentView(it) }

  /** Calls a module's @ReactMethod, and waits for its promise where it takes one. */
  fun call(module: String, method: String, vararg args: Any?): Any? {
    val target = modules.getValue(module)
    val m = target.javaClass.methods.first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val given = args.mapIndexed { i, a -> if (m.parameterTypes[i] == Double::class.java) (a as Number).toDouble() else a }
    if (m.parameterTypes.last() != Promise::class.java) return m.invoke(target, *given.toTypedArray())
    val result = CompletableFuture<Any?>()
    val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, p, a ->
      if (p.name == "resolve") result.complete(a[0])
      else result.completeExceptionally(Rejected(a[0] as? String, a.getOrNull(1) as? String))
    }
    m.invoke(target, *(given + promise).toTypedArray())
    try {
      return result.get(60, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  /** Makes a view as React Native does and puts it inside [parent] at x, y, width, height. */
  fun view(type: String, id: String, parent: String?, props: Map<String, Any?>, frame: List<Number>): View {
    val manager = managers.getValue(type)
    val view = manager.createView(tags++, themed, null, null, JSResponderHandler())
    for ((name, value) in props + ("nativeID" to id)) {
      manager.javaClass.methods.first { it.getAnnotation(ReactProp::class.java)?.name == name }.invoke(manager, view, value)
    }
    parent?.let { (find(it) as ViewGroup).addView(view) }
    val (x, y, w, h) = frame.map { it.toInt() }
    view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    view.layout(x, y, x + w, y + h)
    return view
  }

  fun find(id: String): View = ReactFindViewUtil.findView(root, id) ?: error("No view $id")

  /** The nativeID of the view that has focus. */
  fun focused(): Any? = root.findFocus()?.getTag(R.id.view_tag_native_id)

  /** A D-pad move as Android handles it: a search from the focused view, then requestFocus. */
  fun key(direction: String): Any? {
    val code = mapOf("left" to View.FOCUS_LEFT, "right" to View.FOCUS_RIGHT, "up" to View.FOCUS_UP, "down" to View.FOCUS_DOWN)
      .getValue(direction)
    root.findFocus()?.focusSearch(code)?.requestFocus(code)
    return focused()
  }
}
