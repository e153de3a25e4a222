/*
 * Decides whether a remote release outranks the local build. Version names are compared
 * numerically segment by segment, and the remote version code is consulted only when the names
 * tie.
 */
package net.norvezo.photos.core.update

/**
 * 版本比较：先逐段比 `version_name`，名称相同时再比远端 release 的 `version_code`。
 */
object SideloadVersions {
    /** 远端 release 是否比本地版本新（即有可提示的更新）。 */
    fun isNewer(remoteVersion: String, remoteCode: Long?, localVersion: String, localCode: Int): Boolean {
        val cmp = compareVersionNames(remoteVersion, localVersion)
        if (cmp > 0) return true
        if (cmp < 0) return false
        // 同名（含任一侧不可解析）→ 退回 code。远端缺失 code 视为不具备可比信息，
        // 不提示升级。
        return remoteCode != null && remoteCode > localCode
    }

    /** 逐段数字比较，缺段按 0；不可解析段按 0。 */
    fun compareVersionNames(remote: String, local: String): Int {
        val r = numericParts(remote)
        val l = numericParts(local)
        // If either name yields no segments, the result is 0, so isNewer falls back to comparing
        // version codes.
        if (r.isEmpty() || l.isEmpty()) return 0
        for (i in 0 until maxOf(r.size, l.size)) {
            // Missing segments count as 0, so "1.2" equals "1.2.0", and "1.10" beats "1.9" because
            // 10 > 9.
            val cmp = (r.getOrElse(i) { 0L }).compareTo(l.getOrElse(i) { 0L })
            if (cmp != 0) return cmp
        }
        return 0
    }

    /**
     * "2.0.1-beta+5" becomes [2, 0, 1], "3rc" becomes 3, and a segment with no leading digits
     * becomes 0.
     */
    private fun numericParts(raw: String): List<Long> =
        raw.trim()
            .substringBefore('-').substringBefore('+')
            .takeIf { it.isNotEmpty() }
            ?.split('.')
            ?.map { it.takeWhile(Char::isDigit).toLongOrNull() ?: 0L }
            ?: emptyList()
}
