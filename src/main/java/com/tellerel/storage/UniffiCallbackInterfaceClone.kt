/*
 * JNA callback mapping one Long handle to another, declared able to throw InternalException.
 */
package com.tellerel.storage

internal interface UniffiCallbackInterfaceClone : com.sun.jna.Callback {
    @Throws(InternalException::class)
    fun callback(`handle`: kotlin.Long,): kotlin.Long
}
