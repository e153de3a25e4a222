/*
 * Mutable options record whose chunkSize and concurrent both default to zero when omitted.
 */
package com.tellerel.storage

data class TransferOptions(
    var chunkSize: kotlin.ULong = 0uL, 
    var concurrent: kotlin.UInt = 0u
) {
    companion object
}
