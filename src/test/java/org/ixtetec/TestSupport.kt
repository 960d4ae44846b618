package org.ixtetec

import android.os.Looper
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowBroadcastPendingResult

/** Settles as a JavaScript promise would: only the first call counts, but every call is counted. */
class RecordingPromise : Promise {
  /**
   * Counts every settle, so resolved() can tell a method that never settles or settles twice.
   */
  var calls = 0
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) = settle(value, null)
  override fun reject(code: String, message: String?) = settle(message, code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(message, code)
  /**
   * A rejection keeps its message as the value. A throwable gets the code "error".
   */
  override fun reject(throwable: Throwable) = settle(throwable.message, "error")

  private fun settle(value: Any?, code: String?) {
    // Later calls only raise the count. The first value and code stay.
    if (calls++ == 0) { this.value = value; this.code = code }
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $value"
}

/** Takes a module from its package as React Native does, on the app's context. */
inline fun <reified T : NativeModule> nativeModule(reactPackage: ReactPackage): T =
  reactPackage.createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication())).single() as T

/** Calls a @ReactMethod with a promise and returns what it resolved, settled once. */
fun resolved(call: (Promise) -> Unit): Any? {
  val promise = RecordingPromise()
  call(promise)
  // Fails on no settle, on a second settle and on any rejection.
  assertTrue("$promise, ${promise.calls} calls", promise.calls == 1 && promise.code == null)
  return promise.value
}

/** A map as JavaScript passes it: lists become arrays. */
fun jsMap(vararg entries: Pair<String, Any?>) = JavaOnlyMap(entries.associateTo(LinkedHashMap()) { (key, value) ->
  key to if (value is List<*>) JavaOnlyArray(value.toMutableList()) else value
})

/** Fires an alarm as AlarmManager does and waits until the receiver's async work is done. */
fun fireAndWait(alarm: ScheduledAlarm) {
  val application = RuntimeEnvironment.getApplication()
  // fireAlarm sends the alarm's PendingIntent. The receiver then waits to run on the main looper.
  shadowOf(application.getSystemService(android.app.AlarmManager::class.java)).fireAlarm(alarm)
  // Runs onReceive, which hands its work to goAsync.
  shadowOf(Looper.getMainLooper()).idle()
  shadowOf(application).registeredReceivers.forEach { wrapper ->
    shadowOf(wrapper.broadcastReceiver).originalPendingResult?.let {
      // Waits up to 10 s for each receiver's pending result to finish, or throws a
      // TimeoutException.
      Shadow.extract<ShadowBroadcastPendingResult>(it).future.get(10, TimeUnit.SECONDS)
    }
  }
  // Runs whatever the async work posted back to the main thread.
  shadowOf(Looper.getMainLooper()).idle()
}
