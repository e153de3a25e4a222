package net.norvezo.salelicense

import com.sun.jna.Pointer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Wraps a native handle. callCounter starts at 1 for the object's own reference, each in-flight
 * call adds 1, and destroy drops the initial 1. The handle is freed when the count reaches 0.
 */
public open class LicenseClient: Disposable, AutoCloseable, LicenseClientInterface
{

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    private val callCounter = AtomicLong(1)

    public constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    public constructor(noPointer: NoPointer) {
        this.pointer = null
        // At this point pointer is the field just set to null, so the registered clean action
        // never frees anything.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Throws LicenseException if the native constructor reports an error, and no object is created
    // then.
    public constructor(`apiBase`: kotlin.String, `productSlug`: kotlin.String, `productApiToken`: kotlin.String, `publicKeyHex`: kotlin.String) :
        this(
    uniffiRustCallWithError(LicenseException) { _status -> 
    UniffiLib.INSTANCE.uniffi_sale_license_fn_constructor_licenseclient_new(FfiConverterString.lower(`apiBase`),FfiConverterString.lower(`productSlug`),FfiConverterString.lower(`productApiToken`),FfiConverterString.lower(`publicKeyHex`),_status)
}
    )

    /**
     * @suppress
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiClonePointer, not the stored pointer
            // itself.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, the last call to finish frees the
                // handle instead.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall(UniffiNullRustCallStatusErrorHandler) { status ->
                    UniffiLib.INSTANCE.uniffi_sale_license_fn_free_licenseclient(ptr, status)
                }
            }
        }
    }

    // Throws NullPointerException on an object built with NoPointer.
    public fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_sale_license_fn_clone_licenseclient(pointer!!, status)
        }
    }

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // wasDestroyed makes destroy act once, so repeated close calls do not decrement the counter
    // again.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    

    @Throws(LicenseException::class)override fun `activate`(`email`: kotlin.String, `code`: kotlin.String, `deviceId`: kotlin.String, `deviceName`: kotlin.String, `platform`: kotlin.String): LicenseTicket {
            return FfiConverterTypeLicenseTicket.lift(
    callWithPointer {
    uniffiRustCallWithError(LicenseException) { _status ->
    UniffiLib.INSTANCE.uniffi_sale_license_fn_method_licenseclient_activate(it, FfiConverterString.lower(`email`),FfiConverterString.lower(`code`),FfiConverterString.lower(`deviceId`),FfiConverterString.lower(`deviceName`),FfiConverterString.lower(`platform`),_status)
}
    }
    )
    }
    
    // A null token is lowered as an absent optional. This call declares no LicenseException.
    override fun `cachedStatus`(`licenseToken`: kotlin.String?): LicenseStatus {
            return FfiConverterTypeLicenseStatus.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_sale_license_fn_method_licenseclient_cached_status(it, FfiConverterOptionalString.lower(`licenseToken`),_status)
}
    }
    )
    }
    
    override fun `purchaseUrl`(): kotlin.String {
            return FfiConverterString.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_sale_license_fn_method_licenseclient_purchase_url(it, _status)
}
    }
    )
    }
    
    @Throws(LicenseException::class)override fun `refresh`(`licenseToken`: kotlin.String): LicenseTicket {
            return FfiConverterTypeLicenseTicket.lift(
    callWithPointer {
    uniffiRustCallWithError(LicenseException) { _status ->
    UniffiLib.INSTANCE.uniffi_sale_license_fn_method_licenseclient_refresh(it, FfiConverterString.lower(`licenseToken`),_status)
}
    }
    )
    }
    
    // Returns nothing, and only the error status is checked.
    @Throws(LicenseException::class)override fun `requestOtp`(`email`: kotlin.String) {
            callWithPointer {
    uniffiRustCallWithError(LicenseException) { _status ->
    UniffiLib.INSTANCE.uniffi_sale_license_fn_method_licenseclient_request_otp(it, FfiConverterString.lower(`email`),_status)
}
    }
    }
    
    

    
    
    public companion object
    
}
