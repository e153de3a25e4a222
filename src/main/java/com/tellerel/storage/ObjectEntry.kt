/*
 * Pairs an object's key and name with its ObjectMeta.
 */
package com.tellerel.storage

data class ObjectEntry(
    var `key`: kotlin.String,
    var `name`: kotlin.String,
    var `meta`: ObjectMeta
)
