/*
 * JNA callback delivering a by-value U64 result struct together with its callbackData Long.
 */
package com.tellerel.storage

internal interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    fun callback(`callbackData`: kotlin.Long,`result`: UniffiForeignFutureResultU64.UniffiByValue,)
}
