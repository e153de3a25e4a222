/*
 * JNA callback delivering a by-value F64 result struct together with its callbackData Long.
 */
package com.tellerel.storage

internal interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    fun callback(`callbackData`: kotlin.Long,`result`: UniffiForeignFutureResultF64.UniffiByValue,)
}
