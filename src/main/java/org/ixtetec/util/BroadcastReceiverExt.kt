package org.ixtetec.util

import android.content.BroadcastReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Runs the suspendable processing work proposed by [block] asynchronously, in a [CoroutineScope].
 *
 * The [BroadcastReceiver]'s pending result is finished once [block] completes or throws.
 *
 * @param coroutineScope: [CoroutineScope]
 *   since we don't have any independently managed scope, we will default to the
 *   [GlobalScope]
 */
fun BroadcastReceiver.goAsync(
  coroutineScope: CoroutineScope = GlobalScope,
  block: suspend () -> Unit
){
  // Must be called synchronously in onReceive, before it returns; after that the broadcast is
  // already finished.
  val pendingResult = goAsync()
  coroutineScope.launch {
    try {
      block()
    } finally {
      // In finally so the pending result is released even when block throws, otherwise the
      // broadcast would stay pending.
      pendingResult.finish()
    }
  }
}
