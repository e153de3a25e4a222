/*
 * Mirrors a native struct of a RustBuffer return value, embedded by value, then a call status;
 * UniffiByValue passes the whole struct by value.
 */
package com.tellerel.storage

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultRustBuffer : Structure() {
    @JvmField var returnValue: RustBuffer.ByValue = RustBuffer.ByValue()
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    class UniffiByValue : UniffiForeignFutureResultRustBuffer(), Structure.ByValue
}
