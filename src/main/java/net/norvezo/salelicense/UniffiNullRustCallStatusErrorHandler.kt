/*
 * For calls with no declared error type: the error buffer is freed, then reported as an
 * InternalException.
 */
package net.norvezo.salelicense

internal object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
