/*
 * Holds the glue code for the native sale_license library: status codes, library name lookup and
 * loading, and wrappers that turn a call status into exceptions. It also has wrappers that turn
 * Kotlin exceptions into a status for calls made from native code, the startup version and
 * checksum checks, a helper that destroys an object after use, and the choice of cleaner. Each
 * outgoing call gets a fresh UniffiRustCallStatus that the native function fills in.
 * uniffiCheckCallStatus then returns, lifts a typed error through the caller's handler, or throws
 * InternalException.
 */
package net.norvezo.salelicense

import android.os.Build

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * These are the codes written into a status: the trait-interface wrappers set ERROR for a declared
 * failure and UNEXPECTED_ERROR for any other exception.
 */
internal const val UNIFFI_CALL_SUCCESS: Byte = 0

internal const val UNIFFI_CALL_ERROR: Byte = 1

internal const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

// Resolves the native library name, honouring a system property override.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // For a component named X, starting with -Duniffi.component.X.libraryOverride=mylib makes
    // loading look for mylib instead of sale_license.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "sale_license"
}

internal inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    // Binds the library found under the resolved name to the JNA interface Lib; JNA throws if no
    // library of that name can be loaded.
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

internal inline fun <U, E : Exception> uniffiRustCallWithError(
        errorHandler: UniffiRustCallStatusErrorHandler<E>,
        callback: (UniffiRustCallStatus) -> U
    ): U {
    // A new status for every call means a code left over from an earlier call cannot affect this
    // one.
    var status = UniffiRustCallStatus()
    val return_value = callback(status)
    // The check runs after the callback returns, so the return value is thrown away whenever the
    // status reports a failure.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

internal fun <E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The caller's handler decodes the expected error, for example
        // LicenseException.ErrorHandler yields a LicenseException subtype.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may come with a message in the buffer, or with an empty one.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: $status.code")
    }
}

/**
 * The default handler is for calls that declare no error type, so an error status there also ends
 * as InternalException.
 */
internal inline fun <U> uniffiRustCall(errorHandler: UniffiRustCallStatusErrorHandler<InternalException> = UniffiNullRustCallStatusErrorHandler, callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(errorHandler, callback);
}

// Runs a foreign call for Rust, reporting any exception as an unexpected error.
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn runs only if makeCall returns normally; an exception thrown by writeReturn
        // is caught as well.
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // Nothing is rethrown: any exception is reported to native code as unexpected, with its
        // toString() text as the message.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

// Like uniffiTraitInterfaceCall, but reports exceptions of type E as expected errors.
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // Because E is reified, the runtime type check works: only an E is lowered with lowerError
        // and marked ERROR, and any other exception falls back to UNEXPECTED_ERROR.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // If the contract version that the library reports differs from the fixed expected value,
    // loading stops with an exception.
    if (26 != lib.ffi_sale_license_uniffi_contract_version()) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Each exported function's checksum is compared with a fixed expected value, and the first
    // mismatch throws, so a library whose interface differs is rejected.
    if (lib.uniffi_sale_license_checksum_method_licenseclient_activate() != (-12420).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sale_license_checksum_method_licenseclient_cached_status() != (-18043).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sale_license_checksum_method_licenseclient_purchase_url() != (-27721).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sale_license_checksum_method_licenseclient_refresh() != (-18678).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sale_license_checksum_method_licenseclient_request_otp() != (12344).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sale_license_checksum_constructor_licenseclient_new() != (-743).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

// Runs the block, then destroys the receiver, ignoring any error from destroy().
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        block(this)
    } finally {
        try {
            // A null receiver is skipped, and because errors from destroy are swallowed, the
            // exception from block is the one that propagates.
            this?.destroy()
        } catch (e: Throwable) {
        }
    }

/**
 * Picks AndroidSystemCleaner on API level 34 (UPSIDE_DOWN_CAKE) and above, and UniffiJnaCleaner on
 * older devices.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        AndroidSystemCleaner()
    } else {
        UniffiJnaCleaner()
    }
