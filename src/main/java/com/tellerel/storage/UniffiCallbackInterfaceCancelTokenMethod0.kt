/*
 * JNA callback taking a handle, writing one byte to uniffiOutReturn and reporting through the call
 * status.
 */
package com.tellerel.storage

import com.sun.jna.ptr.ByteByReference

internal interface UniffiCallbackInterfaceCancelTokenMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`uniffiOutReturn`: ByteByReference,uniffiCallStatus: UniffiRustCallStatus,)
}
