package com.bravonex.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.WritableArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for React Native's native bridge, which the JVM cannot load: a Robolectric shadow of
 * Arguments whose arrays are React Native's own Java-only ones rather than native arrays built
 * through JNI. robolectric.properties applies it on every thread.
 */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}
