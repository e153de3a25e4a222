package com.tellerel.storage

/**
 * imageQuality is a UByte, so only 0..255 fits. The defaults are 95, true and false.
 */
data class TranscodeOptions (
    var `imageQuality`: kotlin.UByte = 95u, 
    var `preserveMetadata`: kotlin.Boolean = true, 
    var `overwrite`: kotlin.Boolean = false
) {
    companion object
}
