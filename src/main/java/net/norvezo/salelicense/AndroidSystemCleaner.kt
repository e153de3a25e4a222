/*
 * Adapts the platform cleaner to UniffiCleaner, wrapping each handle it returns as a
 * UniffiCleaner.Cleanable.
 */
package net.norvezo.salelicense

// The platform cleaner, available from SDK 33.
internal class AndroidSystemCleaner : UniffiCleaner {
    private val cleaner = android.system.SystemCleaner.cleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            // Runs the task now; the cleaner runs it at most once.
            override fun clean() = cleanable.clean()
        }
    }
}
