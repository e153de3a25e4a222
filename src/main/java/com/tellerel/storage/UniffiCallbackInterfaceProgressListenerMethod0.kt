/*
 * JNA callback reporting transferred and total as signed Longs for a handle, with output via a raw
 * Pointer.
 */
package com.tellerel.storage

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceProgressListenerMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: kotlin.Long,`transferred`: kotlin.Long,`total`: kotlin.Long,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
