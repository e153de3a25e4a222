package com.tellerel.storage

// Where ObjectMeta.contentMd5 came from; on the wire as ordinal + 1.
enum class Md5Source {
    NONE,
    ETAG,
    METADATA,
    COMPUTED,
}
