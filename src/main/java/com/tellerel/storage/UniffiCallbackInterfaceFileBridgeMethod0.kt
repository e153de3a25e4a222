/*
 * JNA callback taking a handle and a path buffer by value, filling the RustBuffer output.
 */
package com.tellerel.storage

internal interface UniffiCallbackInterfaceFileBridgeMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`path`: RustBuffer.ByValue,`uniffiOutReturn`: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,)
}
