/*
 * JNA callback taking a handle, a path buffer and a recursive flag passed as a Byte, with output
 * via a raw Pointer.
 */
package com.tellerel.storage

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceFileBridgeMethod3 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`path`: RustBuffer.ByValue,`recursive`: kotlin.Byte,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
