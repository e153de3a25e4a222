/*
 * JNA callback receiving only a handle, with no return value or call status.
 */
package com.tellerel.storage

internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    fun callback(`handle`: kotlin.Long,)
}
