/*
 * JNA callback with the same shape as Method0: handle and path in, RustBuffer out.
 */
package com.tellerel.storage

internal interface UniffiCallbackInterfaceFileBridgeMethod1 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`path`: RustBuffer.ByValue,`uniffiOutReturn`: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,)
}
