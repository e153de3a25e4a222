/*
 * JNA structure pairing a Long handle with an optional UniffiForeignFutureDroppedCallback.
 * uniffiSetValue overwrites both fields from another instance, and UniffiByValue lets the same
 * layout be passed by value.
 */
package com.tellerel.storage

import com.sun.jna.Structure

/**
 * Native layout follows this order, handle then free; swapping the names here changes the memory
 * layout.
 */
@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFutureDroppedCallbackStruct: Structure {
    // Default constructor required for JNA
    constructor()

    constructor(`handle`: kotlin.Long,`free`: UniffiForeignFutureDroppedCallback?,): super() {
        this.`handle` = `handle`
        this.`free` = `free`
    }

    @JvmField var `handle`: kotlin.Long = 0.toLong()
    @JvmField var `free`: UniffiForeignFutureDroppedCallback? = null

    internal fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        `handle` = other.`handle`
        `free` = other.`free`
    }
    /**
     * Defaults of zero and null match the no-argument constructor's field values.
     */
    class UniffiByValue(
        `handle`: kotlin.Long = 0.toLong(),`free`: UniffiForeignFutureDroppedCallback? = null,
    ): UniffiForeignFutureDroppedCallbackStruct(`handle`,`free`,), Structure.ByValue
}
