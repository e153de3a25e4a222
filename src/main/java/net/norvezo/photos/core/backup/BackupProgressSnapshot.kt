package net.norvezo.photos.core.backup

/**
 * 备份进度快照。
 */
data class BackupProgressSnapshot(
    val phase: BackupPhase = BackupPhase.Idle,
    val counts: BackupCounts = BackupCounts(),
    /// 当前正在上传的资源（可能为空）
    val currentFilename: String? = null,
    /// 当前资源字节进度
    val currentTransferred: Long = 0,
    val currentTotal: Long = 0,
    /// 最近一次错误
    val lastError: String? = null,
    /// 是否仅授权部分权限
    val limitedAccessWarning: Boolean = false,
    /// 后台进行中的任务数
    val backgroundInFlight: Int = 0
)
