/*
 * Exposes a Kotlin FileBridge implementation to native code as a table of callbacks. Each method
 * callback takes a handle and looks up the Kotlin object registered under it in
 * FfiConverterTypeFileBridge.handleMap. It lifts the raw FFI arguments into Kotlin types, calls
 * the matching bridge method and lowers the result into the out-parameter. Failures are reported
 * by writing a code and an error buffer into the shared UniffiRustCallStatus instead of throwing
 * back across the boundary. The free and clone callbacks let native code manage entries in that
 * same handle map, and all callback objects are gathered into one vtable that register hands to
 * the native library.
 */
package com.tellerel.storage

import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference

/**
 * The suppressions silence warnings for the unused out-pointers, lambda parameters and parameter
 * names that the callbacks keep to match the native signatures.
 */
@Suppress("LocalVariableName", "NAME_SHADOWING", "MayBeConstant", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "UNUSED_VARIABLE")
internal object uniffiCallbackInterfaceFileBridge {
    // Register the callback vtable with the native library
    internal fun register(lib: UniffiLib) {
        // The vtable property is already built when this runs, because Kotlin initializes the
        // object's properties on first access, before any member call.
        lib.uniffi_storage_engine_fn_init_callback_vtable_filebridge(vtable)
    }
    /**
     * Native code calls this when it drops a handle, and removing the entry stops the map from
     * holding that Kotlin object under that handle.
     */
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeFileBridge.handleMap.remove(handle = handle)
        }
    }

    /**
     * Returns whatever handleMap.clone gives for the handle, and native code uses that value as
     * the handle for its own reference to the same object.
     */
    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long) : Long {
          return FfiConverterTypeFileBridge.handleMap.clone(handle = handle)
        }
    }

    /**
     * Each method object implements the MethodN interface whose number fixes its position in the
     * vtable; close is Method9.
     */
    internal object close : UniffiCallbackInterfaceFileBridgeMethod9 {
        override fun callback(
                uniffiHandle: Long,
                handle: Long,
                uniffiOutReturn: Pointer,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            // The lookup runs before the try block, so only exceptions thrown by the bridge method
            // or by lowering its result are turned into status codes.
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            // Wrapping the call in a lambda lets every callback share one try/catch shape; handle
            // is the ULong passed on to close, distinct from uniffiHandle, which only selects the
            // Kotlin object.
            val makeCall = { ->
                uniffiObj.close(
                    FfiConverterULong.lift(handle),
                )
            }
            // close returns Unit, so nothing is written through uniffiOutReturn and that pointer
            // goes unused.
            val writeReturn = { _: Unit  -> Unit }
            // Status code 1 carries a BridgeException, 2 an unexpected error's stack trace
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Only Exception is caught; an Error thrown by the bridge is not turned into a
                // status code here.
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    // If building the stack trace itself throws, an empty string is sent so that
                    // code 2 still carries a buffer.
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    internal object createDir : UniffiCallbackInterfaceFileBridgeMethod2 {
        override fun callback(
                uniffiHandle: Long,
                path: RustBuffer.ByValue,
                uniffiOutReturn: Pointer,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            // The path arrives as a RustBuffer by value and is lifted to a String before the call;
            // as with close, the Unit result leaves uniffiOutReturn untouched.
            val makeCall = { ->
                uniffiObj.createDir(
                    FfiConverterString.lift(path),
                )
            }
            val writeReturn = { _: Unit  -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    internal object delete : UniffiCallbackInterfaceFileBridgeMethod3 {
        override fun callback(
                uniffiHandle: Long,
                path: RustBuffer.ByValue,
                recursive: Byte,
                uniffiOutReturn: Pointer,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            // recursive arrives as a Byte because the boolean crosses the FFI as a single byte,
            // and FfiConverterBoolean turns it back into a Kotlin Boolean.
            val makeCall = { ->
                uniffiObj.delete(
                    FfiConverterString.lift(path),
                    FfiConverterBoolean.lift(recursive),
                )
            }
            val writeReturn = { _: Unit  -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    /**
     * list, stat and space write their results into a RustBuffer out-parameter, openRead and
     * openWrite use a LongByReference, and the Unit methods receive a plain Pointer they ignore.
     */
    internal object list : UniffiCallbackInterfaceFileBridgeMethod1 {
        override fun callback(
                uniffiHandle: Long,
                path: RustBuffer.ByValue,
                uniffiOutReturn: RustBuffer,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.list(
                    FfiConverterString.lift(path),
                )
            }
            // The whole list is lowered into one RustBuffer inside the try, so a failure while
            // serializing the entries is reported through the status code rather than escaping the
            // callback.
            val writeReturn = { value: List<BridgeEntry>  -> uniffiOutReturn.setValue(FfiConverterSequenceTypeBridgeEntry.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    internal object openRead : UniffiCallbackInterfaceFileBridgeMethod5 {
        override fun callback(
                uniffiHandle: Long,
                path: RustBuffer.ByValue,
                uniffiOutReturn: LongByReference,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.openRead(
                    FfiConverterString.lift(path),
                )
            }
            // The ULong from openRead is lowered to a Long and stored through the LongByReference,
            // which is how a 64-bit result reaches native code.
            val writeReturn = { value: ULong  -> uniffiOutReturn.setValue(FfiConverterULong.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    internal object openWrite : UniffiCallbackInterfaceFileBridgeMethod7 {
        override fun callback(
                uniffiHandle: Long,
                path: RustBuffer.ByValue,
                append: Byte,
                uniffiOutReturn: LongByReference,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            // append is lifted from a Byte the same way as delete's recursive flag, and the
            // returned ULong goes back the same way as openRead's.
            val makeCall = { ->
                uniffiObj.openWrite(
                    FfiConverterString.lift(path),
                    FfiConverterBoolean.lift(append),
                )
            }
            val writeReturn = { value: ULong  -> uniffiOutReturn.setValue(FfiConverterULong.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    internal object readAt : UniffiCallbackInterfaceFileBridgeMethod6 {
        override fun callback(
                uniffiHandle: Long,
                handle: Long,
                offset: Long,
                len: Int,
                uniffiOutReturn: RustBuffer,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            // offset and len arrive as signed Long and Int because the FFI carries raw 64-bit and
            // 32-bit values, and the converters turn them into the ULong and UInt that the bridge
            // method takes.
            val makeCall = { ->
                uniffiObj.readAt(
                    FfiConverterULong.lift(handle),
                    FfiConverterULong.lift(offset),
                    FfiConverterUInt.lift(len),
                )
            }
            // The returned ByteArray is lowered into a RustBuffer and written through
            // uniffiOutReturn, so the byte count native code sees is whatever readAt returned.
            val writeReturn = { value: ByteArray  -> uniffiOutReturn.setValue(FfiConverterByteArray.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    internal object rename : UniffiCallbackInterfaceFileBridgeMethod4 {
        override fun callback(
                uniffiHandle: Long,
                from: RustBuffer.ByValue,
                to: RustBuffer.ByValue,
                uniffiOutReturn: Pointer,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            // from and to are lifted separately, in that order, to match the order of the bridge
            // method's parameters.
            val makeCall = { ->
                uniffiObj.rename(
                    FfiConverterString.lift(from),
                    FfiConverterString.lift(to),
                )
            }
            val writeReturn = { _: Unit  -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    internal object space : UniffiCallbackInterfaceFileBridgeMethod10 {
        override fun callback(
                uniffiHandle: Long,
                uniffiOutReturn: RustBuffer,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            // space takes no argument beyond the object handle, so this callback has no lifting
            // step.
            val makeCall = { ->
                uniffiObj.space()
            }
            // BridgeSpace is lowered into a RustBuffer with its own converter, in the same way
            // stat lowers a BridgeEntry.
            val writeReturn = { value: BridgeSpace  -> uniffiOutReturn.setValue(FfiConverterTypeBridgeSpace.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    internal object stat : UniffiCallbackInterfaceFileBridgeMethod0 {
        override fun callback(
                uniffiHandle: Long,
                path: RustBuffer.ByValue,
                uniffiOutReturn: RustBuffer,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.stat(
                    FfiConverterString.lift(path),
                )
            }
            // stat returns a single BridgeEntry lowered with FfiConverterTypeBridgeEntry, while
            // list uses the sequence converter for a List of them.
            val writeReturn = { value: BridgeEntry  -> uniffiOutReturn.setValue(FfiConverterTypeBridgeEntry.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    internal object writeChunk : UniffiCallbackInterfaceFileBridgeMethod8 {
        override fun callback(
                uniffiHandle: Long,
                handle: Long,
                data: RustBuffer.ByValue,
                uniffiOutReturn: Pointer,
                uniffiCallStatus: UniffiRustCallStatus,
            ) {
            val uniffiObj = FfiConverterTypeFileBridge.handleMap.get(uniffiHandle)
            // data is a RustBuffer lifted into a ByteArray before the write, and handle is lifted
            // to a ULong just as in close and readAt.
            val makeCall = { ->
                uniffiObj.writeChunk(
                    FfiConverterULong.lift(handle),
                    FfiConverterByteArray.lift(data),
                )
            }
            val writeReturn = { _: Unit  -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is BridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeBridgeError.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    /**
     * The objects are passed as free, clone, then the methods in the order of their MethodN
     * interfaces, stat as Method0 through space as Method10. For example, readAt implements
     * Method6 and so is the ninth argument, after free, clone and six earlier methods. Keeping the
     * structure in this property keeps it reachable after register passes it to native code.
     */
    internal var vtable = UniffiVTableCallbackInterfaceFileBridge.UniffiByValue(uniffiFree, uniffiClone, stat, list, createDir, delete, rename, openRead, readAt, openWrite, writeChunk, close, space)
}
