/*
 * Mirrors a native struct of a Byte return value then a call status; UniffiByValue passes it by
 * value.
 */
package com.tellerel.storage

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI8 : Structure() {
    @JvmField var returnValue: Byte = 0
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    class UniffiByValue : UniffiForeignFutureResultI8(), Structure.ByValue
}
