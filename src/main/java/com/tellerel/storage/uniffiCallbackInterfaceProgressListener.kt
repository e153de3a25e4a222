/*
 * Routes progress reports from the native storage engine to a Kotlin ProgressListener. onProgress
 * resolves the handle through FfiConverterTypeProgressListener.handleMap, lifts both counters with
 * FfiConverterULong and calls the listener, reporting any exception through the call status.
 * uniffiFree and uniffiClone keep that map in step with handles that native code drops or copies.
 * register installs the vtable in the library, and it must run before native code can call back.
 */
package com.tellerel.storage

import com.sun.jna.Pointer

// Callback vtable handed to the native storage engine for ProgressListener implementations.
internal object uniffiCallbackInterfaceProgressListener {
    internal object onProgress : UniffiCallbackInterfaceProgressListenerMethod0 {
        override fun callback(
            uniffiHandle: Long,
            transferred: Long,
            total: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val listener = FfiConverterTypeProgressListener.handleMap.get(uniffiHandle)
            val makeCall = { ->
                listener.onProgress(
                    FfiConverterULong.lift(transferred),
                    FfiConverterULong.lift(total),
                )
            }
            // The listener returns Unit, so writeReturn discards it and uniffiOutReturn is never
            // written.
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Only Exception subclasses reach this branch; an Error thrown by the listener is
                // not caught here and leaves the status unset.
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
            FfiConverterTypeProgressListener.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeProgressListener.handleMap.clone(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceProgressListener.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onProgress,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_storage_engine_fn_init_callback_vtable_progresslistener(vtable)
    }
}
