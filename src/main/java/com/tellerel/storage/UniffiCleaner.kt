package com.tellerel.storage

/**
 * The cleaner interface for Object finalization code to run.
 *
 * The cleaner registers objects and returns cleanables; `UniffiCleaner`
 * with a `UniffiCleaner.Cleanable` abstracts the implementations.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    /**
     * Links cleanUpTask to value and hands back a Cleanable whose clean() the caller can invoke.
     */
    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}
