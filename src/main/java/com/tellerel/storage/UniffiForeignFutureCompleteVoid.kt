/*
 * JNA callback delivering a by-value Void result struct together with its callbackData Long.
 */
package com.tellerel.storage

internal interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    fun callback(`callbackData`: kotlin.Long,`result`: UniffiForeignFutureResultVoid.UniffiByValue,)
}
