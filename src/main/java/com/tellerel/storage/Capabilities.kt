package com.tellerel.storage

/**
 * What the engine's provider supports.
 */
data class Capabilities(
    var `provider`: kotlin.String,
    var `list`: kotlin.Boolean,
    var `listWithStartAfter`: kotlin.Boolean,
    var `write`: kotlin.Boolean,
    var `writeCanAppend`: kotlin.Boolean,
    var `writeMultiMinSize`: kotlin.ULong,
    var `writeMultiMaxSize`: kotlin.ULong,
    var `read`: kotlin.Boolean,
    var `readWithRange`: kotlin.Boolean,
    var `delete`: kotlin.Boolean,
    var `copy`: kotlin.Boolean,
    var `rename`: kotlin.Boolean,
    var `stat`: kotlin.Boolean,
    var `presignWrite`: kotlin.Boolean
)
