/*
 * Mirrors the native vtable for the cancel-token callback interface. It holds three function
 * pointers, laid out in FieldOrder order, that Kotlin fills so native code can free, clone and
 * query tokens.
 */
package com.tellerel.storage

import com.sun.jna.Structure

@Structure.FieldOrder("uniffiFree", "uniffiClone", "isCancelled")
internal open class UniffiVTableCallbackInterfaceCancelToken(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var isCancelled: UniffiCallbackInterfaceCancelTokenMethod0? = null,
) : Structure() {
    /**
     * Copies the three pointers field by field, so two instances end up pointing at the same
     * callbacks.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceCancelToken) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        isCancelled = other.isCancelled
    }

    /**
     * The by-value variant has the same layout, for places where the struct is passed by value
     * rather than by reference.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        isCancelled: UniffiCallbackInterfaceCancelTokenMethod0? = null,
    ): UniffiVTableCallbackInterfaceCancelToken(uniffiFree, uniffiClone, isCancelled), Structure.ByValue
}
