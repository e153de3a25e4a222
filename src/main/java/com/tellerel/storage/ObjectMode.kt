package com.tellerel.storage

// On the wire as ordinal + 1.
enum class ObjectMode {
    FILE,
    DIR,
    UNKNOWN,
}
