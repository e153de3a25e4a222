/*
 * JNA callback passing a handle, a second handle and a data buffer by value, with output via a raw
 * Pointer.
 */
package com.tellerel.storage

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceFileBridgeMethod8 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`handle`: kotlin.Long,`data`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
