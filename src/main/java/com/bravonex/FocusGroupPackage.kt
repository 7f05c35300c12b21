/*
 * Supplies the focus group and focus ring view managers, and no native modules.
 */
package com.bravonex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class FocusGroupPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    emptyList()

  /**
   * Both managers are created anew on each call rather than shared between calls.
   */
  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> =
    listOf(FocusGroupManager(), FocusRingManager())
}
