/*
 * Hands React Native one PVHelperFunctionsModule, built on the context it passes in.
 */
package org.ixtetec.pvhelperfunctions

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class PVHelperFunctionsPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(PVHelperFunctionsModule(reactContext))
  }
}
