package com.tellerel.storage

/**
 * Called by the engine as a transfer proceeds, with the bytes moved so far and the total.
 */
interface ProgressListener {
    @Throws(CallbackException::class)
    fun `onProgress`(`transferred`: kotlin.ULong, `total`: kotlin.ULong)
}
