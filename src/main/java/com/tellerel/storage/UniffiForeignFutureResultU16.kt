/*
 * Mirrors a native struct of a 16-bit return value, kept in a Short, then a call status, passed by
 * value through UniffiByValue.
 */
package com.tellerel.storage

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultU16 : Structure() {
    @JvmField var returnValue: Short = 0.toShort()
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    class UniffiByValue : UniffiForeignFutureResultU16(), Structure.ByValue
}
