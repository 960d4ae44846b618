// Stand-in for React Native's Promise, the callback a @ReactMethod settles for JavaScript.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
  fun reject(throwable: Throwable)
}
