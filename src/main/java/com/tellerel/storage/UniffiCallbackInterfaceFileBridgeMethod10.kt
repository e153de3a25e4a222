/*
 * JNA callback taking only a handle and filling a RustBuffer output, with status reported
 * separately.
 */
package com.tellerel.storage

internal interface UniffiCallbackInterfaceFileBridgeMethod10 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`uniffiOutReturn`: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,)
}
