/*
 * JNA structure carrying a Double returnValue beside a by-value UniffiRustCallStatus, matching the
 * result type UniffiForeignFutureCompleteF64 receives. UniffiByValue passes it by value.
 */
package com.tellerel.storage

import com.sun.jna.Structure

/**
 * Native layout is returnValue first, then callStatus; the order of these names sets the memory
 * layout.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultF64: Structure {
    // Default constructor required for JNA
    constructor()

    constructor(`returnValue`: kotlin.Double, `callStatus`: UniffiRustCallStatus.ByValue,): super() {
        this.`returnValue` = `returnValue`
        this.`callStatus` = `callStatus`
    }

    @JvmField var `returnValue`: kotlin.Double = 0.0
    @JvmField var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    /**
     * Sets both fields to those of other, so a struct JNA already holds can take another's values.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultF64) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }
    class UniffiByValue(
        `returnValue`: kotlin.Double = 0.0, `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultF64(`returnValue`,`callStatus`,), Structure.ByValue
}
