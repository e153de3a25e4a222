package com.tellerel.storage

/**
 * All fields are mutable. Only extra has a default, which is an empty map.
 */
data class StorageConfig(
    var provider: String,
    var bucket: String,
    var endpoint: String?,
    var region: String?,
    var accessKey: String?,
    var secretKey: String?,
    var sessionToken: String?,
    var root: String?,
    var extra: Map<String, String> = emptyMap(),
) {
    companion object
}
