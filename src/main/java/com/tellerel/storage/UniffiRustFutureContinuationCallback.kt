/*
 * Native code calls this to resume a polled future, passing back its poll result.
 */
package com.tellerel.storage

internal fun interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    public fun callback(`data`: Long,`pollResult`: Byte,
    )
}
