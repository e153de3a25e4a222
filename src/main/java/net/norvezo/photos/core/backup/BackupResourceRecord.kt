package net.norvezo.photos.core.backup

/**
 * 单条备份记录，按单个资源粒度记录。
 */
data class BackupResourceRecord(
    val itemId: String,
    val localIdentifier: String,
    val resourceType: Int,
    val originalFilename: String?,
    val uti: String?,
    val objectKey: String?,
    val byteSize: Long?,
    val contentMd5: String?,
    val etag: String?,
    val state: BackupResourceState,
    val attempts: Int,
    val lastError: String?,
    val uploadedAt: Long?,
    val updatedAt: Long,
    /// 本地暂存的源文件路径。
    val stagingPath: String?,
    /// 上一次 presign 的过期时刻。
    val presignExpiresAt: Long?,
    /// 降档副本的标记；null 表示没有。
    val degradedKey: String?,
    /// 降档副本上传的时间戳。
    val degradedUploadedAt: Long?,
    /// 是否正在等 iCloud 下载。
    val icloudPending: Boolean,
    /// 进入 iCloud 等待的时间戳；null 表示当前不在等待阶段。
    val icloudWaitSince: Long?
)
