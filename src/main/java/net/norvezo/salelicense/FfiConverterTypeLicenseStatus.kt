package net.norvezo.salelicense

import java.nio.ByteBuffer

/**
 * Tag 1 is Unlicensed with no fields. Tag 2 is Licensed, followed by email as a string and then
 * exp as a long.
 */
public object FfiConverterTypeLicenseStatus : FfiConverterRustBuffer<LicenseStatus> {
    override fun read(buf: ByteBuffer): LicenseStatus {
        
            // Any tag other than 1 or 2 throws, since the following bytes cannot be decoded.
            return when(buf.getInt()) {
            1 -> LicenseStatus.Unlicensed
            2 -> LicenseStatus.Licensed(
                FfiConverterString.read(buf),
                FfiConverterLong.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Unlicensed is exactly 4 bytes. Licensed is 4 plus the string and long sizes.
     */
    override fun allocationSize(value: LicenseStatus) = when(value) {
        is LicenseStatus.Unlicensed -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is LicenseStatus.Licensed -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.`email`)
            + FfiConverterLong.allocationSize(value.`exp`)
        )
    }

    override fun write(value: LicenseStatus, buf: ByteBuffer) {
        when(value) {
            is LicenseStatus.Unlicensed -> {
                buf.putInt(1)
                Unit
            }
            is LicenseStatus.Licensed -> {
                buf.putInt(2)
                FfiConverterString.write(value.`email`, buf)
                FfiConverterLong.write(value.`exp`, buf)
                Unit
            }
        }
    }
}
