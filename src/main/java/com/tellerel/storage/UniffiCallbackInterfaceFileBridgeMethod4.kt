/*
 * JNA callback taking a handle plus from and to path buffers by value, with output via a raw
 * Pointer.
 */
package com.tellerel.storage

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceFileBridgeMethod4 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`from`: RustBuffer.ByValue,`to`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
