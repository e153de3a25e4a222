/*
 * A JNA callback that native code calls with callbackData and an I16 result struct passed by
 * value.
 */
package net.norvezo.salelicense

internal interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long,`result`: UniffiForeignFutureStructI16.UniffiByValue,)
}
