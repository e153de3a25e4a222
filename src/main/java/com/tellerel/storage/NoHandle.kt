package com.tellerel.storage

/**
 * Placeholder object used to signal that we're constructing an interface with no FFI handle.
 */
object NoHandle
