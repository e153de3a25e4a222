/*
 * Resettable cancellation flag: cancel sets it, reset clears it for reuse, and isCancelled reads
 * it atomically across threads.
 */
package net.norvezo.photos.core.backup

import com.tellerel.storage.CancelToken
import java.util.concurrent.atomic.AtomicBoolean

/** 可复位的取消令牌。 */
class BackupCancelToken : CancelToken {
    private val flag = AtomicBoolean(false)

    fun reset() = flag.set(false)

    fun cancel() = flag.set(true)

    override fun isCancelled(): Boolean = flag.get()
}
