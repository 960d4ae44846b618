/*
 * Hands React Native one MindfulnessBellsModule, built on the context it passes in.
 */
package org.ixtetec.mindfulnessbells

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class MindfulnessBellsPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(MindfulnessBellsModule(reactContext))
  }
}
