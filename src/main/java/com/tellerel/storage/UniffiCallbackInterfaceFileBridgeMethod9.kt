/*
 * JNA callback taking a handle and a second handle, with output through a raw Pointer.
 */
package com.tellerel.storage

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceFileBridgeMethod9 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`handle`: kotlin.Long,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
