/*
 * JNA callback taking a handle, a path buffer and an append flag as a Byte, returning a Long
 * through LongByReference.
 */
package com.tellerel.storage

import com.sun.jna.ptr.LongByReference

internal interface UniffiCallbackInterfaceFileBridgeMethod7 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`path`: RustBuffer.ByValue,`append`: kotlin.Byte,`uniffiOutReturn`: LongByReference,uniffiCallStatus: UniffiRustCallStatus,)
}
