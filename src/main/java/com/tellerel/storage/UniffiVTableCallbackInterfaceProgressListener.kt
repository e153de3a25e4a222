/*
 * Holds the uniffiFree, uniffiClone and onProgress callbacks as a JNA Structure laid out in the
 * declared field order. It adds a by-value subclass and a method that copies all three references
 * from another instance.
 */
package com.tellerel.storage

import com.sun.jna.Structure

@Structure.FieldOrder("uniffiFree", "uniffiClone", "onProgress")
internal open class UniffiVTableCallbackInterfaceProgressListener(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onProgress: UniffiCallbackInterfaceProgressListenerMethod0? = null,
) : Structure() {
    @Suppress("INTERFACE_STATIC")
    public class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onProgress: UniffiCallbackInterfaceProgressListenerMethod0? = null,
    ): UniffiVTableCallbackInterfaceProgressListener(uniffiFree, uniffiClone, onProgress), Structure.ByValue

    /**
     * Overwrites all three fields of this instance from other in place.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceProgressListener) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        onProgress = other.onProgress
    }

}
