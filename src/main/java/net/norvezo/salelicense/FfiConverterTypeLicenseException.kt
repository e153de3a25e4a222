package net.norvezo.salelicense

import java.nio.ByteBuffer

/**
 * Wire form: a 4-byte variant tag from 1 to 6, then that variant's fields. Tag numbers and field
 * order must match across read, allocationSize and write.
 */
public object FfiConverterTypeLicenseException : FfiConverterRustBuffer<LicenseException> {
    override fun read(buf: ByteBuffer): LicenseException {
        
            // An unknown tag throws, because the bytes after it cannot be interpreted once the
            // variant is unknown.
            return when(buf.getInt()) {
            1 -> LicenseException.Network(
                FfiConverterString.read(buf),
                )
            2 -> LicenseException.NotPurchased(
                FfiConverterString.read(buf),
                )
            3 -> LicenseException.Inactive(
                FfiConverterString.read(buf),
                )
            // DeviceLimit and InvalidLicense carry no fields, so only the tag is consumed.
            4 -> LicenseException.DeviceLimit()
            5 -> LicenseException.InvalidLicense()
            6 -> LicenseException.Server(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Size is 4 for the tag plus each field's size, e.g. Network or Server adds the encoded size
     * of msg; DeviceLimit is exactly 4.
     */
    override fun allocationSize(value: LicenseException): ULong {
        return when(value) {
            is LicenseException.Network -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`msg`)
            )
            is LicenseException.NotPurchased -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`purchaseUrl`)
            )
            is LicenseException.Inactive -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`purchaseUrl`)
            )
            is LicenseException.DeviceLimit -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is LicenseException.InvalidLicense -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is LicenseException.Server -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`msg`)
            )
        }
    }

    /**
     * Tags written here must match the table in read, e.g. NotPurchased is 2 and Inactive is 3.
     */
    override fun write(value: LicenseException, buf: ByteBuffer) {
        when(value) {
            is LicenseException.Network -> {
                buf.putInt(1)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
            is LicenseException.NotPurchased -> {
                buf.putInt(2)
                FfiConverterString.write(value.`purchaseUrl`, buf)
                Unit
            }
            is LicenseException.Inactive -> {
                buf.putInt(3)
                FfiConverterString.write(value.`purchaseUrl`, buf)
                Unit
            }
            is LicenseException.DeviceLimit -> {
                buf.putInt(4)
                Unit
            }
            is LicenseException.InvalidLicense -> {
                buf.putInt(5)
                Unit
            }
            is LicenseException.Server -> {
                buf.putInt(6)
                FfiConverterString.write(value.`msg`, buf)
                Unit
            }
        }
    }
}
