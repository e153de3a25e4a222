package net.norvezo.salelicense

// Turns the error buffer of a failed call into an exception
interface UniffiRustCallStatusErrorHandler<E> {
    /**
     * lift takes ownership of error_buf and must free or consume it.
     */
    fun lift(error_buf: RustBuffer.ByValue): E
}
