/*
 * JNA callback taking a handle and a path buffer, returning a 64-bit value through
 * LongByReference.
 */
package com.tellerel.storage

import com.sun.jna.ptr.LongByReference

internal interface UniffiCallbackInterfaceFileBridgeMethod5 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`path`: RustBuffer.ByValue,`uniffiOutReturn`: LongByReference,uniffiCallStatus: UniffiRustCallStatus,)
}
