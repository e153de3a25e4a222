/*
 * JNA callback delivering a by-value I8 result struct together with its callbackData Long.
 */
package com.tellerel.storage

internal interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    fun callback(`callbackData`: kotlin.Long,`result`: UniffiForeignFutureResultI8.UniffiByValue,)
}
