/*
 * JNA callback receiving only a Long handle, with no return value.
 */
package com.tellerel.storage

internal interface UniffiForeignFutureDroppedCallback : com.sun.jna.Callback {
    fun callback(`handle`: kotlin.Long,)
}
