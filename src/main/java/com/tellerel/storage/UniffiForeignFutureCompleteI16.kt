/*
 * JNA callback delivering a by-value I16 result struct together with its callbackData Long.
 */
package com.tellerel.storage

internal interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    fun callback(`callbackData`: kotlin.Long,`result`: UniffiForeignFutureResultI16.UniffiByValue,)
}
