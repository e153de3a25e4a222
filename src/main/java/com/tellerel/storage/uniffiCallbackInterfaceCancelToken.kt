/*
 * Lets the native storage engine call Kotlin CancelToken objects by handle. isCancelled resolves
 * the handle through FfiConverterTypeCancelToken.handleMap, asks the token, and writes either its
 * answer or an error back through out-parameters. uniffiFree and uniffiClone remove or duplicate
 * handles in that same map, so the map keeps the Kotlin objects alive while native code holds
 * their handles. register has to pass the vtable to the library before native code can invoke any
 * of these entries.
 */
package com.tellerel.storage

import com.sun.jna.ptr.ByteByReference

// Callback vtable handed to the native storage engine for CancelToken implementations.
internal object uniffiCallbackInterfaceCancelToken {
    internal object isCancelled : UniffiCallbackInterfaceCancelTokenMethod0 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: ByteByReference,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val token = FfiConverterTypeCancelToken.handleMap.get(uniffiHandle)
            val makeCall = { -> token.isCancelled() }
            // The Boolean is lowered to its byte form and written only if the call returns, so
            // after an exception the out byte is left unset.
            val writeReturn = { value: Boolean -> uniffiOutReturn.setValue(FfiConverterBoolean.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is CallbackException) {
                    // Declared error: serialized for the native side
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeCallbackError.lower(e)
                } else {
                    // Unexpected error: passed on as its stack trace
                    val trace = try {
                        e.stackTraceToString()
                    } catch (_: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
                }
            }
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeCancelToken.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeCancelToken.handleMap.clone(handle)
        }
    }

    /**
     * The arguments are positional, so this order must match the struct constructor's parameters.
     */
    internal var vtable = UniffiVTableCallbackInterfaceCancelToken.UniffiByValue(
        uniffiFree,
        uniffiClone,
        isCancelled,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_storage_engine_fn_init_callback_vtable_canceltoken(vtable)
    }
}
