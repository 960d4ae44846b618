/*
 * Answers two device queries from an application Context: whether Data Saver is restricting the
 * current metered connection, and where this app's files directory sits on a mounted removable
 * card. Each call reads fresh system state, and nothing is cached.
 */
package org.ixtetec.pvhelperfunctions

import android.content.Context
import android.net.ConnectivityManager
import android.os.Environment
import android.util.Log

class PVHelperFunctions(private val context: Context) {
  fun dataSaverEnabled(): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // True only when both hold, so on an unmetered connection the result is false even if Data
    // Saver is switched on.
    return connectivityManager.isActiveNetworkMetered && connectivityManager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
  }

  fun getExternalFilesDir(): String? {
    val externalFilesDirs = this.context.getExternalFilesDirs(null).filterNotNull()

    // MEDIA_MOUNTED means mounted read/write, and the removable check skips emulated internal
    // storage; -1 means no entry qualified.
    val firstExternalStorageWithWriteAccessIndex = externalFilesDirs.indexOfFirst {
      Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED &&
        Environment.isExternalStorageRemovable(it)
    }

    if (firstExternalStorageWithWriteAccessIndex != -1) {
      val ret = externalFilesDirs[firstExternalStorageWithWriteAccessIndex].absolutePath

      Log.i("PVHelperFunctions", "Found removable SD card mounted with write access, returning path to app-specific files dir on it: $ret")

      return ret
    }

    Log.i("PVHelperFunctions", "Could not find a removable SD card with write access")

    return null
  }
}
