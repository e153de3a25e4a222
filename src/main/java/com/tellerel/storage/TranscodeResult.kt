/*
 * Mutable data record pairing src and dest strings with unsigned outputSize and elapsedMs counts.
 */
package com.tellerel.storage

data class TranscodeResult(
    var src: kotlin.String, 
    var dest: kotlin.String, 
    var outputSize: kotlin.ULong, 
    var elapsedMs: kotlin.ULong
) {
    companion object
}
