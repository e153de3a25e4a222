/*
 * Raised by UniffiHandleMap when a handle is not in its map.
 */
package com.tellerel.storage

public class InternalException(message: String) : kotlin.Exception(message) {}
