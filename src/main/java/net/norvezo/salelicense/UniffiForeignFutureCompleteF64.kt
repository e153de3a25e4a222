/*
 * A JNA callback that native code calls with callbackData and an F64 result struct passed by
 * value.
 */
package net.norvezo.salelicense

internal interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructF64.UniffiByValue,)
}
