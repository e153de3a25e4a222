/*
 * register links a cleanup Runnable to an object and returns a Cleanable; Companion.create picks
 * the implementation.
 */
package net.norvezo.salelicense

interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): Cleanable

    companion object 
}
