/*
 * Mirrors a native struct of an Int return value then a call status; UniffiByValue passes it by
 * value.
 */
package com.tellerel.storage

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI32 : Structure() {
    @JvmField var returnValue: Int = 0
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    class UniffiByValue : UniffiForeignFutureResultI32(), Structure.ByValue
}
