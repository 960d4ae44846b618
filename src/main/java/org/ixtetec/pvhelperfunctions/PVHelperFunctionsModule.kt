/*
 * Exposes PVHelperFunctions to React Native JavaScript under the module name returned by getName.
 * Each bridge method resolves its promise from one synchronous call and never calls reject.
 */
package org.ixtetec.pvhelperfunctions

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PVHelperFunctionsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
 private val pvHelperFunctions = PVHelperFunctions(reactContext.applicationContext)

  override fun getName(): String {
    return "PVHelperFunctions"
  }

  @ReactMethod
  fun getExternalFilesDir(promise: Promise) {
    // Resolves with the path string, or with null when no removable card qualified.
    promise.resolve(this.pvHelperFunctions.getExternalFilesDir())
  }

  @ReactMethod
  fun getLowDataModeStatus(promise: Promise) {
    // Wrapped in a map so JavaScript receives an object shaped like { enabled: true }.
    val retObj = Arguments.createMap()
    retObj.putBoolean("enabled", this.pvHelperFunctions.dataSaverEnabled())
    promise.resolve(retObj)
  }
}
