/*
 * Publishes photo library storage usage as StateFlows: the visible asset count, their total bytes,
 * the bytes already backed up, and scan progress. The numbers are always read from the backup
 * index database by loadCached. That happens at construction, on each library change callback, in
 * refresh, and at the end of each scan. A scan lists all media on IO and writes size rows only for
 * assets whose dateModified differs from the stored fingerprint. It deletes rows for vanished
 * assets only under full authorization, then rereads the totals. A scan is skipped without browse
 * access or while another scan is in progress.
 */
package net.norvezo.photos.core.usage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import net.norvezo.photos.core.backup.AssetSizeRow
import net.norvezo.photos.core.backup.BackupIndexDatabase
import net.norvezo.photos.core.media.MediaStoreRepository
import net.norvezo.photos.core.media.PhotoLibraryService

/**
 * 相册占用用量：本地媒体总占用 + 其中已备份的占用，以及占比进度。
 *
 * 数字先从本地索引库的快照读出；扫描时按 (localIdentifier, dateModified) 增量
 * 回填逐资源的大小指纹表，再重读快照。媒体库变化时自动重读快照。
 */
class LibraryUsageService(
    private val database: BackupIndexDatabase,
    private val media: MediaStoreRepository,
    private val library: PhotoLibraryService,
) {
    private val _localBytes = MutableStateFlow(0L)
    private val _assetCount = MutableStateFlow(0)
    private val _backedUpBytes = MutableStateFlow(0L)

    /**
     * This block must stay below the three MutableStateFlow declarations; initializers run in
     * source order, so loadCached would otherwise write to fields that are still null.
     */
    init {
        loadCached()
        library.addChangeHandler { loadCached() }
    }

    /** 媒体库的总可见资源数。 */
    val assetCount: StateFlow<Int> = _assetCount.asStateFlow()

    /** 本地媒体占用：可见资源字节数之和。 */
    val localBytes: StateFlow<Long> = _localBytes.asStateFlow()

    /** 已备份占用：已备份资产记账的大小之和。 */
    val backedUpBytes: StateFlow<Long> = _backedUpBytes.asStateFlow()

    /** 本地扫描进度（进行中期间有效）。 */
    private val _isScanning = MutableStateFlow(false)
    private val _scanned = MutableStateFlow(0)
    private val _scanTotal = MutableStateFlow(0)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()
    val scanned: StateFlow<Int> = _scanned.asStateFlow()
    val scanTotal: StateFlow<Int> = _scanTotal.asStateFlow()

    /**
     * 已备份占比（0.0~1.0）：已备份占用 / 本地占用。本地占用为 0（无扫描历史或空库）
     * 时返回 0——进度条不误报满值。结果钳到 1.0 防御边界误差。
     */
    val backedUpFraction: Double
        get() {
            // With 1000 local bytes and 1200 backed up, 1.2 is clamped to 1.0; with 0 local bytes
            // the result is 0.0.
            val local = _localBytes.value
            if (local <= 0L) return 0.0
            return minOf(1.0, _backedUpBytes.value.toDouble() / local)
        }

    /** 重读磁盘快照并重跑本地占用扫描。 */
    suspend fun refresh() {
        loadCached()
        scan()
    }

    /** 从本地缓存读出占用数字（首次扫描前读到的是上次快照）。 */
    private fun loadCached() {
        // The first value of the pair is the asset count and the second is the byte total.
        val totals = database.assetSizeTotals()
        _assetCount.value = totals.first
        _localBytes.value = totals.second
        _backedUpBytes.value = database.backedUpBytes()
    }

    /**
     * 全库字节汇总：按 (localIdentifier, dateModified) 只写入新增/变更的资源，
     * 未变更的沿用库内记账；完整授权时清理已不在库的条目。
     */
    private suspend fun scan() {
        if (!library.access.value.canBrowse || _isScanning.value) return
        _isScanning.value = true
        try {
            // This maps each localIdentifier to the dateModified it was last recorded with.
            val known = database.assetSizeFingerprints()
            val assets = withContext(Dispatchers.IO) { media.loadAll() }
            _scanTotal.value = assets.size
            val ids = HashSet<String>(assets.size)
            val upserts = ArrayList<AssetSizeRow>(assets.size)
            for ((index, asset) in assets.withIndex()) {
                ids.add(asset.localIdentifier)
                _scanned.value = index + 1
                // dateModified 未变则沿用已记账的大小，只写入新增/变更的资源。
                if (known[asset.localIdentifier] != asset.dateModified) {
                    // A new asset has no fingerprint, and null never equals its dateModified, so
                    // it is always written.
                    upserts.add(
                        AssetSizeRow(
                            asset.localIdentifier,
                            asset.sizeBytes,
                            asset.mediaType,
                            asset.dateModified,
                        ),
                    )
                }
            }
            if (upserts.isNotEmpty()) database.upsertAssetSizes(upserts)
            // 仅完整访问可信地清理「已不在库」的指纹。
            if (library.access.value == PhotoLibraryService.Access.Authorized) {
                // With known {a, b, c} and listed {a, c}, only b is deleted.
                val deleted = known.keys.filter { it !in ids }
                if (deleted.isNotEmpty()) database.deleteAssetSizes(deleted)
            }
            loadCached()
        } finally {
            // Resetting in finally, even on failure or cancellation, keeps isScanning from staying
            // true and blocking every later scan.
            _isScanning.value = false
            _scanned.value = 0
            _scanTotal.value = 0
        }
    }
}
