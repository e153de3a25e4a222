/*
 * Binds the sale_license native library through JNA. It covers the LicenseClient constructor, its
 * methods, clone and free, RustBuffer alloc and free, and the version and checksum probes. Object
 * calls take the object's Pointer first, and strings and other serialized values travel as
 * RustBuffer.ByValue. Every function except the checksum and version probes ends with a
 * UniffiRustCallStatus for the native side to fill.
 */
package net.norvezo.salelicense

import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * The native functions this package calls. JNA looks each one up on first use, and the library is
 * checked against contract version 26 and the method checksums when it loads.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so loading and checking happen once even under
         * concurrent first access. If a check throws, nothing is stored and the next access tries
         * again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            loadIndirect<UniffiLib>(componentName = "sale_license")
                .also { lib: UniffiLib ->
                    uniffiCheckContractApiVersion(lib)
                    // This runs after the contract version check, so a version mismatch is
                    // reported before any checksum mismatch.
                    uniffiCheckApiChecksums(lib)
                }
        }

        // One cleaner for every object of the library.
        internal val CLEANER: UniffiCleaner by lazy {
            // A separate lazy, so no cleaner is created until CLEANER is first read.
            UniffiCleaner.create()
        }
    }

    fun uniffi_sale_license_fn_clone_licenseclient(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer
    fun uniffi_sale_license_fn_free_licenseclient(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): Unit
    /**
     * The four RustBuffer arguments are positional and share one type, so swapping two of them
     * compiles and only shows up at run time.
     */
    fun uniffi_sale_license_fn_constructor_licenseclient_new(`apiBase`: RustBuffer.ByValue, `productSlug`: RustBuffer.ByValue, `productApiToken`: RustBuffer.ByValue, `publicKeyHex`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Pointer
    /**
     * Five RustBuffer arguments in a row; their order must match the native signature exactly.
     */
    fun uniffi_sale_license_fn_method_licenseclient_activate(`ptr`: Pointer, `email`: RustBuffer.ByValue, `code`: RustBuffer.ByValue, `deviceId`: RustBuffer.ByValue, `deviceName`: RustBuffer.ByValue, `platform`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_sale_license_fn_method_licenseclient_cached_status(`ptr`: Pointer, `licenseToken`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_sale_license_fn_method_licenseclient_purchase_url(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun uniffi_sale_license_fn_method_licenseclient_refresh(`ptr`: Pointer, `licenseToken`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * Returns Unit, so failure shows only through uniffi_out_err.
     */
    fun uniffi_sale_license_fn_method_licenseclient_request_otp(`ptr`: Pointer, `email`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    fun ffi_sale_license_rustbuffer_alloc(`size`: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_sale_license_rustbuffer_free(`buf`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    /**
     * The checksum probes take no status argument and return a bare Short.
     */
    fun uniffi_sale_license_checksum_method_licenseclient_activate(): Short
    fun uniffi_sale_license_checksum_method_licenseclient_cached_status(): Short
    fun uniffi_sale_license_checksum_method_licenseclient_purchase_url(): Short
    fun uniffi_sale_license_checksum_method_licenseclient_refresh(): Short
    fun uniffi_sale_license_checksum_method_licenseclient_request_otp(): Short
    fun uniffi_sale_license_checksum_constructor_licenseclient_new(): Short
    fun ffi_sale_license_uniffi_contract_version(): Int
}
