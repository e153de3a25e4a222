/*
 * A JNA struct holding a 64-bit return value and then its call status, in that field order;
 * UniffiByValue passes it by value.
 */
package com.tellerel.storage

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultU64 : Structure() {
    @JvmField var returnValue: Long = 0L
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    class UniffiByValue : UniffiForeignFutureResultU64(), Structure.ByValue
}
