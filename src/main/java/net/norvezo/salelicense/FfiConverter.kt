package net.norvezo.salelicense

import java.nio.ByteBuffer

/**
 * Moves a Kotlin value across the boundary: lift/lower for a top-level value, read/write for one
 * nested in a buffer.
 */
public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    // An upper bound; lowering sets the buffer's len to the bytes actually written.
    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)
}
