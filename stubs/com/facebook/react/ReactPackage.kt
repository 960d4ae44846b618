// Stand-in for React Native's ReactPackage (React Native is the host of these modules and its
// own package needs native libraries that no JVM loads): only what the project calls.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
