/*
 * Registers the guide-reading native module with React Native and contributes no views.
 */
package com.bravonex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class XmltvPackage : ReactPackage {
    /**
     * Each call builds a fresh module bound to the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(XmltvModule(reactContext))
    override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
