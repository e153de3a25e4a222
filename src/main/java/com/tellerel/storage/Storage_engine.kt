/*
 * Runs native calls through a status check, drives native futures from coroutines, picks a cleaner
 * by platform level, and exposes the engine's top-level functions. A synchronous call hands the
 * native function a fresh status, keeps its return value, and throws through the given error
 * handler unless the status is success. An async call starts a native future; uniffiRustCallAsync
 * then suspends once per poll until the future is ready, completes and lifts the result, and frees
 * the future. StorageEngineInit calls initialize before registerFileBridge.
 */
package com.tellerel.storage

import android.os.Build
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

// Resolves the native library name, honouring a system property override.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // The override is read from a property named
    // "uniffi.component.<componentName>.libraryOverride"; without it the fixed name below is used.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "storage_engine"
}

internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    // The callback fills status as it runs, so it must come before the check; its value is
    // returned only if the check passes.
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

internal fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // An error status carries the serialized error in error_buf, which the call's own handler
        // lifts into its typed exception.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may come with a message in the buffer, or with an empty one.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // Any code that is neither success, error nor panic lands here, with the code in the
        // message.
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * For native functions that declare no error type; their status goes to
 * UniffiNullRustCallStatusErrorHandler.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/**
 * A poll result equal to this byte means the future is ready; any other value means poll again.
 */
private const val UNIFFI_RUST_FUTURE_POLL_READY = 0.toByte()

/**
 * Maps numeric handles to suspended continuations, so native code can name one by a Long.
 */
private val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

// Native code calls this once per poll, possibly from inside the poll call itself.
private object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        // remove both fetches and drops the entry, so each inserted handle resumes once; a resume
        // made inside pollFunc makes suspendCancellableCoroutine return without suspending.
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}

// Polls until the future is ready, then completes and lifts its result; the future is freed in
// every case.
internal suspend fun <T, F, E : Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(continuation))
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)
        // Completion runs once, after ready; a failing status throws through errorHandler, so
        // liftFunc only sees a successful value.
        return liftFunc(uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        // Runs on success, on a thrown error and on coroutine cancellation alike, so the future is
        // freed in each case.
        freeFunc(rustFuture)
    }
}

/**
 * SDK 34 and later use the platform cleaner. Older releases fall back to the JNA one.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        AndroidSystemCleaner()
    } else {
        UniffiJnaCleaner()
    }

/**
 * Adapts JNA's shared cleaner to UniffiCleaner; clean on the returned object forwards to JNA's
 * cleanable.
 */
private class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

/**
 * Adapts android.system.SystemCleaner the same way, so callers see one Cleanable type whichever
 * cleaner create picked.
 */
private class AndroidSystemCleaner : UniffiCleaner {
    private val cleaner = android.system.SystemCleaner.cleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

/**
 * Uses the call path with no declared error type; a panic surfaces as InternalException.
 */
fun `initialize`() = uniffiRustCall { status ->
    UniffiLib.uniffi_storage_engine_fn_func_initialize(status)
}

// The engine sends usb paths to this bridge.
fun `registerFileBridge`(`bridge`: FileBridge) = uniffiRustCall { status ->
    UniffiLib.uniffi_storage_engine_fn_func_register_file_bridge(FfiConverterTypeFileBridge.lower(`bridge`), status)
}

/**
 * All arguments are lowered before the future starts, and a null progress or cancel goes out as a
 * 0 tag byte; the result buffer is lifted into TranscodeResult, and error statuses become
 * TranscodeException.
 */
@Throws(TranscodeException::class)
suspend fun `transcodeHeicToJpg`(`src`: String, `dest`: String, `opts`: TranscodeOptions, `progress`: ProgressListener?, `cancel`: CancelToken?): TranscodeResult =
    uniffiRustCallAsync(
        UniffiLib.uniffi_storage_engine_fn_func_transcode_heic_to_jpg(
            FfiConverterString.lower(`src`), FfiConverterString.lower(`dest`), FfiConverterTypeTranscodeOptions.lower(`opts`),
            FfiConverterOptionalTypeProgressListener.lower(`progress`), FfiConverterOptionalTypeCancelToken.lower(`cancel`)),
        { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
        { FfiConverterTypeTranscodeResult.lift(it) },
        TranscodeException.ErrorHandler,
    )

/**
 * Same flow as transcodeHeicToJpg, differing only in the native function that starts the future.
 */
@Throws(TranscodeException::class)
suspend fun `transcodeMovToMp4`(`src`: String, `dest`: String, `opts`: TranscodeOptions, `progress`: ProgressListener?, `cancel`: CancelToken?): TranscodeResult =
    uniffiRustCallAsync(
        UniffiLib.uniffi_storage_engine_fn_func_transcode_mov_to_mp4(
            FfiConverterString.lower(`src`), FfiConverterString.lower(`dest`), FfiConverterTypeTranscodeOptions.lower(`opts`),
            FfiConverterOptionalTypeProgressListener.lower(`progress`), FfiConverterOptionalTypeCancelToken.lower(`cancel`)),
        { future, callback, continuation -> UniffiLib.ffi_storage_engine_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_storage_engine_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_storage_engine_rust_future_free_rust_buffer(future) },
        { FfiConverterTypeTranscodeResult.lift(it) },
        TranscodeException.ErrorHandler,
    )
