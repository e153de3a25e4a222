/*
 * JNA callback taking the handle, a second handle, a Long offset and an Int len, then filling a
 * RustBuffer.
 */
package com.tellerel.storage

internal interface UniffiCallbackInterfaceFileBridgeMethod6 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`handle`: kotlin.Long,`offset`: kotlin.Long,`len`: kotlin.Int,`uniffiOutReturn`: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,)
}
