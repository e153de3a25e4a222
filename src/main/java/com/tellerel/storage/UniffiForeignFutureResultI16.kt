/*
 * JNA structure carrying a Short returnValue beside a by-value UniffiRustCallStatus, matching the
 * result type UniffiForeignFutureCompleteI16 receives. UniffiByValue passes it by value.
 */
package com.tellerel.storage

import com.sun.jna.Structure

/**
 * Native layout is returnValue first, then callStatus; the order of these names sets the memory
 * layout.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI16: Structure {
    // Default constructor required for JNA
    constructor()

    constructor(`returnValue`: kotlin.Short, `callStatus`: UniffiRustCallStatus.ByValue,): super() {
        this.`returnValue` = `returnValue`
        this.`callStatus` = `callStatus`
    }

    @JvmField var `returnValue`: kotlin.Short = 0.toShort()
    @JvmField var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()

    /**
     * Sets both fields to those of other, so a struct JNA already holds can take another's values.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI16) {
        `returnValue` = other.`returnValue`
        `callStatus` = other.`callStatus`
    }
    class UniffiByValue(
        `returnValue`: kotlin.Short = 0.toShort(), `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI16(`returnValue`,`callStatus`,), Structure.ByValue
}
