/*
 * Defines the failures the licensing calls can raise as a closed set of LicenseException subtypes.
 * Each subtype builds its message from its own field as "name=value", for example "purchaseUrl="
 * followed by the URL. InvalidLicense and DeviceLimit carry no field and report an empty message.
 */
package net.norvezo.salelicense

/**
 * Sealed, so a `when` over the subtypes can be exhaustive, and callers can read purchaseUrl from
 * Inactive or NotPurchased to offer a purchase.
 */
sealed class LicenseException : Exception() {
        class InvalidLicense(
            ) : LicenseException() {
            override val message
                get() = ""
        }
        class Inactive(
            val `purchaseUrl`: kotlin.String
        ) : LicenseException() {
            override val message
                get() = "purchaseUrl=${ `purchaseUrl` }"
        }
        class Network(
            val `msg`: kotlin.String
        ) : LicenseException() {
            override val message
                get() = "msg=${ `msg` }"
        }
        class NotPurchased(
            val `purchaseUrl`: kotlin.String
        ) : LicenseException() {
            override val message
                get() = "purchaseUrl=${ `purchaseUrl` }"
        }
        class DeviceLimit(
            ) : LicenseException() {
            override val message
                get() = ""
        }
        class Server(
            val `msg`: kotlin.String
        ) : LicenseException() {
            override val message
                get() = "msg=${ `msg` }"
        }
        
    /**
     * uniffiCheckCallStatus calls lift when a call status reports an expected error, and lift
     * hands decoding of error_buf to FfiConverterTypeLicenseException.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<LicenseException> {
        override fun lift(error_buf: RustBuffer.ByValue): LicenseException = FfiConverterTypeLicenseException.lift(error_buf)
        }

}
