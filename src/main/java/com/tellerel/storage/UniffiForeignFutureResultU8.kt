/*
 * The same JNA layout for an 8-bit result: the return value, then the call status, with a by-value
 * subclass.
 */
package com.tellerel.storage

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultU8 : Structure() {
    @JvmField var returnValue: Byte = 0
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    class UniffiByValue : UniffiForeignFutureResultU8(), Structure.ByValue
}
