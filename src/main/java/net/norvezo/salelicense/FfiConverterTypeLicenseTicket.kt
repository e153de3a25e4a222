/*
 * Converts a LicenseTicket to and from a ByteBuffer as three fields in fixed order: license
 * string, email string, then exp long. read, write and allocationSize must all keep that order.
 */
package net.norvezo.salelicense

import java.nio.ByteBuffer

public object FfiConverterTypeLicenseTicket: FfiConverterRustBuffer<LicenseTicket> {
    override fun read(buf: ByteBuffer): LicenseTicket {
        return LicenseTicket(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
        )
    }

    /**
     * Field sizes only: unlike the enum converters, no 4-byte variant tag is counted or written.
     */
    override fun allocationSize(value: LicenseTicket) = (
            FfiConverterString.allocationSize(value.`license`) +
            FfiConverterString.allocationSize(value.`email`) +
            FfiConverterLong.allocationSize(value.`exp`)
    )

    override fun write(value: LicenseTicket, buf: ByteBuffer) {
            FfiConverterString.write(value.`license`, buf)
            FfiConverterString.write(value.`email`, buf)
            FfiConverterLong.write(value.`exp`, buf)
    }
}
