/*
 * A JNA callback type that takes one Long handle and returns nothing.
 */
package net.norvezo.salelicense

internal interface UniffiForeignFutureFree : com.sun.jna.Callback {
    fun callback(`handle`: Long)
}
