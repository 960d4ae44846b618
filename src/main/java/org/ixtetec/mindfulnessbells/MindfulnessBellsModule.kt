/*
 * Exposes MindfulnessBellManager to JavaScript as the React Native module "MindfulnessBells". Each
 * method converts the bridge arguments and forwards them to the manager. The promise is then
 * settled either here or by the manager when it is passed along.
 */
package org.ixtetec.mindfulnessbells

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class MindfulnessBellsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * The manager receives the application context, not the React context.
   */
  private val mindfulnessBellManager: MindfulnessBellManager = MindfulnessBellManager(reactContext.applicationContext)

  override fun getName(): String {
    return "MindfulnessBells"
  }

  @ReactMethod
  fun canScheduleExactAlarms(promise: Promise) {
    promise.resolve(mindfulnessBellManager.canScheduleExactAlarms())
  }

  @ReactMethod
  fun cancelScheduledBells(promise: Promise?) {
    mindfulnessBellManager.cancelScheduledBells(promise)
  }

  @ReactMethod
  fun createChannel(config: ReadableMap, promise: Promise?) {
    mindfulnessBellManager.createChannel(config, promise)
  }

  @ReactMethod
  fun deleteChannel(channelId: String?, promise: Promise) {
    mindfulnessBellManager.deleteChannel(channelId)
    promise.resolve(null)
  }

  /**
   * Skips are stored as strings; each one is parsed to a Double for JavaScript, and entries that
   * fail to parse are left out of the array.
   */
  @ReactMethod
  fun getBellSkips(promise: Promise?) {
    try {
      val skips = mindfulnessBellManager.getBellSkips()
      val array = Arguments.createArray()
      skips.forEach {
        it.toDoubleOrNull()?.let { num ->
          array.pushDouble(num)
        }
      }
      promise?.resolve(array)
    } catch (e: Exception) {
      promise?.reject(e)
    }
  }

  /**
   * Each bell is returned as its config map, which includes the id and fireDate added by the
   * manager; the pending intent is not sent.
   */
  @ReactMethod
  fun getScheduledBells(promise: Promise?) {
    val bells = mindfulnessBellManager.getScheduledBells()
    val array = Arguments.createArray()
    bells.forEach { bell ->
      array.pushMap(Arguments.makeNativeMap(bell.config))
    }
    promise?.resolve(array)
  }

  @ReactMethod
  fun requestNotificationsPermission(promise: Promise) {
    mindfulnessBellManager.openNotificationsPermissionScreen()
    promise.resolve(null)
  }

  @ReactMethod
  fun requestScheduleExactAlarmsPermission(promise: Promise) {
    mindfulnessBellManager.openScheduleAlarmsPermissionScreen()
    promise.resolve(null)
  }

  @ReactMethod
  fun scheduleBells(config: ReadableMap, promise: Promise?) {
    // The bridge map becomes a Bundle, the form the manager converts to JSON and stores.
    val bundle = Arguments.toBundle(config)
    if (bundle != null) {
      mindfulnessBellManager.scheduleBells(bundle, promise)
    }
  }
}
