/*
 * Mirrors the native status struct a call fills in: code 0 means success, 1 an error, 2 a panic,
 * and error_buf carries the serialized error.
 */
package net.norvezo.salelicense

import com.sun.jna.Structure

@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    /**
     * Starts as an empty buffer, so the struct holds a valid value before a call fills it.
     */
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()
    
    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val value = UniffiRustCallStatus.ByValue()
            value.code = code
            value.error_buf = errorBuf
            return value
        }
    }
    
    fun isSuccess(): Boolean {
        return code.toInt() == 0
    }
    
    fun isError(): Boolean {
        return code.toInt() == 1
    }
    
    fun isPanic(): Boolean {
        return code.toInt() == 2
    }
    
    class ByValue: UniffiRustCallStatus(), Structure.ByValue
}
