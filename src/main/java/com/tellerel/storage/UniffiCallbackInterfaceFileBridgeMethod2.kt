/*
 * JNA callback taking a handle and a path buffer by value, with output written through a raw
 * Pointer.
 */
package com.tellerel.storage

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceFileBridgeMethod2 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`path`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
