/*
 * Declares a JNA callback that native code can invoke with a single Long handle.
 */
package net.norvezo.salelicense

import com.sun.jna.Callback

interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}
