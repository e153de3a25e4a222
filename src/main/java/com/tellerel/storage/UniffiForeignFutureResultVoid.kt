/*
 * A JNA struct for a result with no value: it holds only the call status, and has a by-value
 * subclass.
 */
package com.tellerel.storage

import com.sun.jna.Structure

@Structure.FieldOrder("callStatus")
internal open class UniffiForeignFutureResultVoid : Structure() {
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    class UniffiByValue : UniffiForeignFutureResultVoid(), Structure.ByValue
}
