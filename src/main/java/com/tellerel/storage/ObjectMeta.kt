package com.tellerel.storage

/**
 * Metadata of a stored object.
 */
data class ObjectMeta(
    var `key`: kotlin.String,
    var `mode`: ObjectMode,
    var `contentLength`: kotlin.ULong,
    var `contentType`: kotlin.String?,
    var `contentMd5`: kotlin.String?,
    var `md5Source`: Md5Source,
    var `etag`: kotlin.String?,
    var `lastModifiedMs`: kotlin.Long?,
    var `contentDisposition`: kotlin.String?,
    var `cacheControl`: kotlin.String?,
    var `version`: kotlin.String?,
    var `userMetadata`: Map<kotlin.String, kotlin.String>
)
