/*
 * Mirrors a native struct that pairs a future handle with a free callback, with fields fixed in
 * the order handle then free. UniffiByValue lets the struct cross JNA by value. uniffiSetValue
 * copies both fields, so both instances then share the same handle and callback.
 */
package net.norvezo.salelicense

import com.sun.jna.Structure

@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(
    @JvmField internal var handle: Long = 0.toLong(),
    @JvmField internal var free: UniffiForeignFutureFree? = null,
) : Structure() {
    class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(handle,free,), Structure.ByValue

    internal fun uniffiSetValue(other: UniffiForeignFuture) {
        handle = other.handle
        free = other.free
    }

}
