/*
 * Stateless helpers for sound and notification setup. They look up a raw resource id from a file
 * name, read a volume stored in a Bundle as an Int, Double or String, and build the PendingIntent
 * that opens MainActivity on a deep link.
 */
package org.ixtetec.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.ixtetec.MainActivity

object PVUtils {
  // Looks up a raw resource by file name, retrying without the extension if not found
  fun getResourceId(fileName: String, context: Context): Int {
    var resId = context.resources.getIdentifier(fileName, "raw", context.packageName)

    // getIdentifier returns 0 when there is no match. Raw resource names carry no extension, so
    // "alarm.mp3" retries as "alarm". A 0 after both tries is returned as is.
    if (resId == 0) {
      // drop the extension (.mp3 or .ogg)
      val nameWithoutExtension = fileName.substringBefore(".")
      resId = context.resources.getIdentifier(
        nameWithoutExtension,
        "raw",
        context.packageName
      )
    }

    return resId
  }

  fun getVolume(config: Bundle, key: String = "volume"): Float {
    var volume = 1.0f

    if (config.containsKey(key)) {
      // Checked by runtime type because the typed getters need the matching type. Float, Long or
      // any other type leaves the 1.0 default.
      val _volume = config.get(key)
      if (_volume is Int) {
        volume = config.getInt(key).toFloat()
      } else if (_volume is String) {
        val volumeString = config.getString(key)
        if (volumeString != null) {
          // "0.5" gives 0.5f, while a non-numeric string makes toFloat throw
          // NumberFormatException.
          volume = volumeString.toFloat()
        }
      } else if (_volume is Double) {
        volume = config.getDouble(key).toFloat()
      }
    }

    return volume
  }

  fun getNotificationContentIntent(context: Context, requestCode: Int, deepLink:String): PendingIntent {
    val contentIntent = Intent(context, MainActivity::class.java)
    // SINGLE_TOP lets a MainActivity already on top receive the deep link instead of a second copy
    // being stacked.
    contentIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
    contentIntent.data = Uri.parse(deepLink)
    contentIntent.action = Intent.ACTION_VIEW

    // FLAG_UPDATE_CURRENT updates any existing matching PendingIntent with this intent, and
    // FLAG_IMMUTABLE is required on Android 12 and above.
    return PendingIntent.getActivity(
      context,
      requestCode,
      contentIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}
