/*
 * Backs up the device's media to the configured cloud or USB target, keeping per-resource state in
 * BackupIndexDatabase. start() launches at most one runLoop on the IO dispatcher. Each run
 * prepares the USB library or checks the network, verifies read/write access and restores or
 * offers a remote index. It then scans the media store into the database and uploads pending
 * resources in small batches, syncing the index as it goes. All progress flows through the single
 * _snapshot StateFlow via update(). Choices that need the user go out through _pendingIndex and
 * _pendingLibraries, and adoptIndex, declineIndexAdoption or chooseLibrary start a new run.
 * pauseRequested and cancelToken are shared between the UI-facing calls and the running loop.
 */
package net.norvezo.photos.core.backup

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import com.tellerel.storage.ProgressListener
import com.tellerel.storage.StorageEngine
import com.tellerel.storage.StorageException
import com.tellerel.storage.WriteOptions
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.norvezo.photos.R
import net.norvezo.photos.core.license.LicenseService
import net.norvezo.photos.core.media.MediaAsset
import net.norvezo.photos.core.media.MediaStoreRepository
import net.norvezo.photos.core.media.PhotoLibraryService
import net.norvezo.photos.core.storage.CloudConnectionState
import net.norvezo.photos.core.storage.CloudStorageService
import net.norvezo.photos.core.storage.StorageProvider
import net.norvezo.photos.core.usb.UsbLibrary
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A null license skips the licence check in start() entirely.
 */
class BackupCoordinator(
    internal val appContext: Context,
    val database: BackupIndexDatabase,
    private val cloud: CloudStorageService,
    private val library: PhotoLibraryService,
    private val media: MediaStoreRepository,
    private val license: LicenseService? = null,
) {
    val diagnostics = BackupDiagnostics()
    /**
     * The SupervisorJob keeps one failing child from cancelling the others. trace() and the
     * target-change handler run on the main thread, while runLoop and adoptIndex explicitly switch
     * to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val indexSyncer = IndexSyncer(database)
    /**
     * Used only by putPresigned. Read and write timeouts of 0 mean no timeout, so long uploads of
     * large files are not cut off, while connecting is still limited to 30 seconds.
     */
    private val http = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * The only mutable progress state. Every change goes through update(), and statusSummary, the
     * foreground service and the end-of-run checks all read it back.
     */
    private val _snapshot = MutableStateFlow(BackupProgressSnapshot())
    val snapshot: StateFlow<BackupProgressSnapshot> = _snapshot.asStateFlow()
    private val _pendingIndex = MutableStateFlow<List<IndexSyncer.RemoteIndexCandidate>>(emptyList())
    val pendingIndexCandidates: StateFlow<List<IndexSyncer.RemoteIndexCandidate>> = _pendingIndex.asStateFlow()
    private val _pendingLibraries = MutableStateFlow<List<UsbLibrary>>(emptyList())
    val pendingLibraries: StateFlow<List<UsbLibrary>> = _pendingLibraries.asStateFlow()
    /**
     * Passed into engine uploads so pause() and handleTargetChange() can abort a transfer in
     * flight. start() resets it before each run.
     */
    private val cancelToken = BackupCancelToken()
    private var runJob: Job? = null
    /**
     * Polled between uploads by uploadPending(). pause(), enterBackground() for USB targets and
     * handleTargetChange() set it, and start() clears it.
     */
    private var pauseRequested = false
    /**
     * Counts resources marked done since the last index sync. It triggers a sync at
     * IndexSyncer.SUCCESS_BATCH_SIZE and once more at the end of a run if it is non-zero.
     */
    private var successSinceSync = 0
    // 远端 contentMd5 -> 对象的缓存索引，每轮开始时清空。
    private var remoteByContentMd5: Map<String, RemoteHit>? = null

    // 媒体库变化时重新启动备份。
    private val changeHandler: () -> Unit = { start("library-change") }

    init {
        // Loads counts from the database so the first snapshot is not all zeros.
        refreshCounts()
        // Any change of storage target is routed to handleTargetChange on the coordinator's scope.
        cloud.onTargetChanged { fingerprint ->
            scope.launch {
                handleTargetChange(fingerprint)
            }
        }
        library.addChangeHandler(changeHandler)
        // 启动时把卡在 uploading 的资源重置为 pending，避免永远不再上传。
        database.resetUploadingToPending()
        // Removes export files left over from an earlier process, since uploadOne only deletes its
        // staging file when it reaches its finally block.
        AssetExporter.clearStaging(appContext)
    }

    val statusSummary: String
        get() {
            // With auto backup off, this returns the closed text whatever the phase is. The when
            // below must cover every BackupPhase.
            if (!cloud.settings.value.autoBackupEnabled) return appContext.getString(R.string.closed)
            return when (snapshot.value.phase) {
                BackupPhase.Idle -> appContext.getString(R.string.phase_idle)
                BackupPhase.Verifying -> appContext.getString(R.string.phase_verifying)
                BackupPhase.Scanning -> appContext.getString(R.string.phase_scanning)
                BackupPhase.WaitingFile -> appContext.getString(R.string.phase_waiting_file)
                BackupPhase.Uploading -> appContext.getString(R.string.phase_uploading)
                BackupPhase.SyncingIndex -> appContext.getString(R.string.phase_syncing)
                BackupPhase.AwaitingIndexChoice -> appContext.getString(R.string.phase_index_choice)
                BackupPhase.AwaitingLibraryChoice -> appContext.getString(R.string.phase_library_choice)
                is BackupPhase.WaitingNetwork -> appContext.getString(R.string.phase_waiting_network)
                is BackupPhase.WaitingDevice -> appContext.getString(R.string.phase_waiting_device)
                BackupPhase.Paused -> appContext.getString(R.string.phase_paused)
                BackupPhase.Completed -> appContext.getString(R.string.phase_completed)
                is BackupPhase.Failed -> appContext.getString(R.string.phase_failed)
            }
        }

    /**
     * The order matters. The licence check fails first and leaves the pause flag and token
     * untouched. The flags are reset before the configuration check, and a second call during an
     * active run only clears pause and cancel, letting that run continue instead of launching
     * another.
     */
    fun start(reason: String = "unspecified") {
        scope.launch { diagnostics.trace("start($reason) phase=${snapshot.value.phase}") }
        license?.let {
            if (!it.isLicensed) {
                update { v -> v.copy(phase = BackupPhase.Failed(appContext.getString(R.string.license_required_backup)), lastError = appContext.getString(R.string.license_required_backup)) }
                scope.launch { diagnostics.trace("start blocked: unlicensed") }
                return
            }
        }
        pauseRequested = false
        cancelToken.reset()
        update { it.copy(lastError = null) }
        if (!cloud.settings.value.isConfigured || !cloud.settings.value.autoBackupEnabled) {
            scope.launch { diagnostics.trace("start skipped: configured=${cloud.settings.value.isConfigured}") }
            return
        }
        if (runJob?.isActive == true) return
        // Stored so runNow() and handleTargetChange() can join this run.
        runJob = scope.launch(Dispatchers.IO) { runLoop(reason) }
        // The foreground service and scheduler are started only when a new run was actually
        // launched.
        BackupForegroundService.start(appContext)
        BackupScheduler.schedule(appContext, cloud.settings.value)
    }

    /** Starts a run (or finds the active one) and returns when it has ended. */
    suspend fun runNow() {
        // If start() returned early, runJob is null or an already finished job, so the join
        // returns at once.
        start("run-now")
        runJob?.join()
    }

    fun pause() {
        // The flag stops the loop between resources, the token aborts the current transfer, and
        // the phase is shown as Paused at once rather than when the run ends.
        pauseRequested = true
        cancelToken.cancel()
        update { it.copy(phase = BackupPhase.Paused) }
        BackupForegroundService.stop(appContext)
    }

    fun retryFailed() {
        // Failed rows become pending again before the counts refresh, so the new run finds them.
        database.retryFailedResources()
        refreshCounts()
        start("retry-failed")
    }

    fun retryOne(itemId: String) {
        // Only this row is re-queued; start() is a no-op if a run is already active, which will
        // pick it up in a later batch.
        database.markResourcePending(itemId)
        refreshCounts()
        start("retry-one")
    }

    /**
     * Runs in the caller's coroutine, not in scope, so the caller waits for the sync to finish.
     */
    suspend fun syncIndexNow() {
        update { it.copy(phase = BackupPhase.SyncingIndex) }
        try {
            indexSyncer.sync(cloud.sharedEngine())
            trace("index synced")
        } catch (e: Exception) {
            // The error is kept in lastError, but the finally block still returns the phase to Idle.
            update { it.copy(lastError = CloudStorageService.describe(e)) }
        } finally {
            refreshCounts()
            update { it.copy(phase = BackupPhase.Idle) }
        }
    }

    /**
     * The chosen device id is adopted before the restore so the restore reads that device's index.
     * On failure the candidate list is kept, so the user can pick again.
     */
    fun adoptIndex(candidate: IndexSyncer.RemoteIndexCandidate) {
        scope.launch(Dispatchers.IO) {
            try {
                database.adoptDeviceId(candidate.deviceId)
                when (indexSyncer.restore(cloud.sharedEngine(), candidate.deviceId)) {
                    is IndexSyncer.RestoreOutcome.Restored -> trace("adopted index ${candidate.deviceId}")
                    IndexSyncer.RestoreOutcome.FreshTarget -> trace("adopted empty target")
                }
                // Clearing the candidates lets the next runLoop go past the index-choice check to
                // scanning.
                _pendingIndex.value = emptyList()
                start("adopt-index")
            } catch (e: Exception) {
                update { it.copy(phase = BackupPhase.Failed(e.message.orEmpty()), lastError = CloudStorageService.describe(e)) }
            }
        }
    }

    fun declineIndexAdoption() {
        // Records the target fingerprint as declined. maybeRestoreIndex then marks this target
        // active instead of offering the same candidates again.
        database.setMeta(ADOPTION_DECLINED_KEY, cloud.settings.value.targetFingerprint)
        _pendingIndex.value = emptyList()
        // 拒绝远端索引：该 target 从零开始备份，重置本地备份状态。
        database.resetBackupState()
        start("decline-index")
    }

    fun chooseLibrary(library: UsbLibrary) {
        // Without an active profile nothing changes and no run starts.
        val profile = cloud.activeProfile ?: return
        // Activating the profile with the library root makes the next prepareUsbLibrary() accept
        // it through isLibraryRoot.
        cloud.upsertProfile(profile.copy(root = library.root), activate = true)
        _pendingLibraries.value = emptyList()
        start("choose-library")
    }

    fun createLibrary(name: String) {
        // With no stored volume or an unparsable URI, the call does nothing.
        val volumeUri = cloud.settings.value.volumeUri ?: return
        val uri = Uri.parse(volumeUri) ?: return
        chooseLibrary(UsbLibrary.create(appContext, uri, name))
    }

    fun enterBackground() {
        // 进入后台时交由 BackupScheduler 调度后续备份。
        BackupScheduler.schedule(appContext, cloud.settings.value)
        // USB 目标在后台时请求暂停当前运行。
        if (cloud.settings.value.provider == StorageProvider.Usb) pauseRequested = true
    }

    /**
     * Mirrors the configuration check in start() so a misconfigured target produces no trace.
     */
    fun enterForeground() {
        if (cloud.settings.value.isConfigured && cloud.settings.value.autoBackupEnabled) {
            start("foreground")
        }
    }

    private suspend fun runLoop(reason: String) {
        try {
            trace("loop begin $reason")
            // Drops the MD5 lookup cache from the previous run, so remote objects added since then
            // are seen.
            remoteByContentMd5 = null
            val settings = cloud.settings.value

            // U 盘目标：先发现/确认库，未确定时结束本轮。
            if (settings.provider == StorageProvider.Usb && !prepareUsbLibrary()) return
            // 需要网络的 provider 受网络 / 蜂窝策略约束。
            if (settings.provider.requiresNetwork && !networkAllowed()) {
                // 网络不可用：记录等待态后结束本轮。
                update { it.copy(phase = BackupPhase.WaitingNetwork("network")) }
                // The run ends here; uploadPending waits for the network itself only once uploads
                // have begun.
                return
            }
            // limitedAccessWarning is refreshed on every run from the photo library access level.
            update { it.copy(phase = BackupPhase.Verifying, limitedAccessWarning = library.access.value == PhotoLibraryService.Access.Limited) }
            if (!cloud.verifyReadWrite()) {
                // Falls back to the literal "verify" when the connection state carries no failure
                // message.
                val message = (cloud.connectionState.value as? CloudConnectionState.Failed)?.message ?: "verify"
                update { it.copy(phase = BackupPhase.Failed(message)) }
                return
            }
            // This may fill _pendingIndex, which is why the check right after it decides whether
            // scanning is allowed.
            maybeRestoreIndex()
            // 有待用户选择的远端索引时，先等用户决定再扫描上传。
            if (_pendingIndex.value.isEmpty()) {
                scanLibrary()
            } else {
                update { it.copy(phase = BackupPhase.AwaitingIndexChoice) }
                return
            }
            uploadPending()
            if (successSinceSync > 0) {
                update { it.copy(phase = BackupPhase.SyncingIndex) }
                // A failed sync is ignored; the counter is reset below anyway.
                runCatching { indexSyncer.sync(cloud.sharedEngine()) }
            }
            successSinceSync = 0
            val finalized = database.counts()
            // Example: 0 pending, 0 uploading and no assets awaiting enumeration gives Completed.
            // One pending row left gives Idle. A pause request overrides both.
            val complete = finalized.resourcesPending == 0 && finalized.resourcesUploading == 0 && !database.hasAssetsAwaitingEnumeration()
            update { it.copy(phase = if (pauseRequested) BackupPhase.Paused else if (complete) BackupPhase.Completed else BackupPhase.Idle, counts = finalized, currentFilename = null) }
        } catch (e: StorageException.DeviceDetached) {
            // U 盘被拔：进入等待设备态，15 秒后重试。
            update { it.copy(phase = BackupPhase.WaitingDevice(e.v1), lastError = e.v1) }
            // The retry waits in a coroutine of its own, so this run has ended when start() checks
            // runJob.
            val run = runJob
            // The captured job is this run, so joining it waits until the loop has fully returned
            // before the 15 second delay.
            scope.launch {
                run?.join()
                delay(15_000)
                // A pause requested during the wait cancels the retry.
                if (!pauseRequested) start("device-retry")
            }
        } catch (e: Exception) {
            // A transfer aborted by pause() lands here, so it is shown as Paused rather than
            // Failed.
            if (pauseRequested) {
                update { it.copy(phase = BackupPhase.Paused) }
            } else {
                update { it.copy(phase = BackupPhase.Failed(e.message ?: e.toString()), lastError = CloudStorageService.describe(e)) }
            }
        } finally {
            // 运行结束后刷新前台服务通知；完成、失败或暂停时停止前台服务。
            BackupForegroundService.update(appContext, snapshot.value)
            // Only Completed, Failed and Paused stop the service. Idle, waiting and
            // awaiting-choice phases leave it running.
            val phase = snapshot.value.phase
            if (phase == BackupPhase.Completed || phase is BackupPhase.Failed || phase == BackupPhase.Paused) {
                BackupForegroundService.stop(appContext)
            }
        }
    }

    // U 盘：发现已有的库并确认目标。未选定 root 时，只有 1 个库 → 自动选用；没有库 → 创建默认库；
    // 其余情况 → 让用户选择。
    // 返回 true 表示库已确定、可继续扫描/上传；false 表示本轮到此为止（调用方应直接 return）。
    private suspend fun prepareUsbLibrary(): Boolean {
        // Without a volume the run ends silently, with no phase change.
        val volumeUri = cloud.settings.value.volumeUri ?: return false
        val uri = Uri.parse(volumeUri) ?: return false
        val discovered = UsbLibrary.discover(appContext, uri)
        // 已选定的 root 仍是有效库 → 继续。
        val existingRoot = cloud.settings.value.root
        // A root that is set and still a library wins, even when several libraries exist.
        if (existingRoot.isNotBlank() && UsbLibrary.isLibraryRoot(existingRoot, appContext, uri)) {
            return true
        }
        when {
            // Example: no root and exactly one library found, so it is chosen automatically and
            // this run ends.
            discovered.size == 1 && existingRoot.isBlank() -> {
                chooseLibrary(discovered.first())
                return false
            }
            // With no root and no libraries, a default library is created on the volume and
            // chosen.
            discovered.isEmpty() && existingRoot.isBlank() -> {
                chooseLibrary(UsbLibrary.create(appContext, uri, appContext.getString(R.string.default_library)))
                return false
            }
            else -> {
                // Covers two or more libraries, and also a root that is set but no longer valid,
                // whatever was found. The user must choose, and chooseLibrary() clears this list.
                _pendingLibraries.value = discovered
                update { it.copy(phase = BackupPhase.AwaitingLibraryChoice) }
                return false
            }
        }
    }

    private suspend fun maybeRestoreIndex() {
        val fingerprint = cloud.settings.value.targetFingerprint
        // An active target equal to the current fingerprint means the index was already settled
        // for it. handleTargetChange() clears this key to force a new check.
        if (database.meta(ACTIVE_TARGET_KEY) == fingerprint) return
        val declined = database.meta(ADOPTION_DECLINED_KEY)
        try {
            // Restores this device's own index when the target has one.
            when (val outcome = indexSyncer.restore(cloud.sharedEngine())) {
                is IndexSyncer.RestoreOutcome.Restored -> {
                    database.setMeta(ACTIVE_TARGET_KEY, fingerprint)
                    trace("restored self index gen=${outcome.manifest.generation}")
                }
                IndexSyncer.RestoreOutcome.FreshTarget -> {
                    // 目标上没有本机索引：有其他设备的索引且未被拒绝时交给用户选择，
                    // 否则直接把该 target 记为当前目标。
                    val pending = indexSyncer.candidates(cloud.sharedEngine())
                    // Example: two other devices' indexes and no decline for this fingerprint give
                    // two candidates to choose from. After a decline, the target is simply marked
                    // active.
                    if (pending.isNotEmpty() && declined != fingerprint) {
                        _pendingIndex.value = pending
                    } else {
                        database.setMeta(ACTIVE_TARGET_KEY, fingerprint)
                    }
                }
            }
        } catch (e: Exception) {
            // A failed restore is only traced. The active target stays unset, so the next run
            // tries again, and scanning goes ahead.
            trace("restore failed: ${e.message}")
        }
    }

    internal suspend fun handleTargetChange(fingerprint: String) {
        // The loop must stop before the target changes, so the flag and token are set and the run
        // is joined. Without the join, start() would see an active job and launch nothing.
        pauseRequested = true
        cancelToken.cancel()
        runJob?.join()
        pauseRequested = false
        // Clearing the active target makes maybeRestoreIndex re-examine the new target.
        database.setMeta(ACTIVE_TARGET_KEY, "")
        start("target-changed:$fingerprint")
    }

    private suspend fun scanLibrary() {
        update { it.copy(phase = BackupPhase.Scanning) }
        // Dates are stored in seconds (dateTaken divided by 1000) and duration as fractional
        // seconds. For example, 90500 ms gives 90.5.
        withContext(Dispatchers.IO) { media.loadAll() }.forEach { asset ->
            database.upsertAsset(asset.localIdentifier, asset.mediaType, 0, asset.dateTaken / 1000, asset.dateModified, asset.width, asset.height, asset.durationMs / 1000.0, asset.isFavorite)
            // The id is built from identifier, type and display name, so rescanning upserts the
            // same row instead of adding duplicates.
            val itemId = BackupIndexDatabase.makeItemId(asset.localIdentifier, resourceType(asset), asset.displayName)
            database.upsertResources(listOf(BackupIndexDatabase.ResourceSeed(itemId, asset.localIdentifier, resourceType(asset), asset.displayName, asset.mimeType)))
        }
        // Recorded only after every asset has been upserted.
        database.setLastScanAt()
        refreshCounts()
    }

    private suspend fun uploadPending() {
        // Runs until paused, cancelled or out of work. Each pass fetches at most ENQUEUE_BATCH
        // rows, so a pause is seen after at most one resource.
        while (!pauseRequested && !cancelToken.isCancelled()) {
            // Waits in 5 second steps rather than ending the run, so uploads resume when the
            // network returns.
            if (!networkAllowed() && cloud.settings.value.provider.requiresNetwork) {
                update { it.copy(phase = BackupPhase.WaitingNetwork("network")) }
                delay(5_000)
                continue
            }
            val pending = database.fetchPendingResources(ENQUEUE_BATCH)
            if (pending.isEmpty()) {
                // No pending rows while assets still await enumeration: polls every 500 ms instead
                // of finishing.
                if (database.hasAssetsAwaitingEnumeration()) {
                    delay(500)
                } else {
                    break
                }
                continue
            }
            for (record in pending) {
                if (pauseRequested || cancelToken.isCancelled()) break
                uploadOne(record)
            }
            refreshCounts()
        }
    }

    // 上传单个资源：导出到暂存文件，远端已有相同内容时直接记为完成，否则上传后记为完成。
    private suspend fun uploadOne(record: BackupResourceRecord) {
        // Rows at or above MAX_ATTEMPTS are failed without exporting.
        if (record.attempts >= MAX_ATTEMPTS) { database.markResourceFailed(record.itemId, "max attempts"); return }
        val asset = media.asset(record.localIdentifier)
        if (asset == null) { database.markResourceFailed(record.itemId, "asset missing"); return }
        // 文件尚未就绪：标记为等待文件。
        if (asset.isPending) { database.markResourceICloudWaiting(record.itemId, "pending"); update { it.copy(phase = BackupPhase.WaitingFile, currentFilename = record.originalFilename) }; return }
        // Resets per-file progress to 0 of the asset size before export and transfer.
        update { it.copy(phase = BackupPhase.Uploading, currentFilename = record.originalFilename, currentTotal = asset.sizeBytes, currentTransferred = 0) }

        // An export failure leaves no staging file, so it returns before the try whose finally
        // deletes it.
        val staging = try {
            AssetExporter.export(appContext, asset)
        } catch (e: Exception) {
            database.markResourceICloudWaiting(record.itemId, e.message ?: "export")
            return
        }
        try {
            val engine = cloud.sharedEngine()
            // 秒传：先算本地哈希，远端已有同 MD5 对象时直接记为完成，跳过上传。
            val md5 = withContext(Dispatchers.IO) { fileMd5(staging) }
            val (stamp, stampHits) = withContext(Dispatchers.IO) { preferredStamp(staging, md5) }
            // A file carrying a stamp is deduped by the stamp, its original's MD5; otherwise by its
            // own lowercase MD5. That value also goes into the object key and the x-storage-md5
            // metadata.
            val dedupeMd5 = if (stampHits) stamp else md5.lowercase(Locale.ROOT)
            // A stamped file is looked up in the cached remote MD5 index. If that lookup itself
            // throws, the error reaches the generic catch below and fails the row.
            if (stampHits) {
                val remote = remoteObjectForMd5(engine, stamp)
                if (remote != null) {
                    // Uses the remote object's own key, and its size when known, otherwise the
                    // local staging size.
                    database.markResourceDone(record.itemId, remote.objectKey, remote.byteSize ?: staging.length(), stamp, remote.etag)
                    database.refreshAssetCompletion(record.localIdentifier)
                    successSinceSync++
                    trace("stamp match skip upload md5=${stamp.take(8)} key=${remote.objectKey}")
                    return
                }
            }

            // A key stored by an earlier attempt is reused, so a retry writes to the same object.
            val key = record.objectKey
                ?: AssetExporter.objectKey(asset.dateTaken, asset.displayName, record.resourceType, dedupeMd5)
            // A stat error counts the same as a missing object.
            val existing = runCatching { engine.stat(key) }.getOrNull()
            if (existing != null) {
                val remoteMd5 = existing.contentMd5 ?: existing.userMetadata["x-storage-md5"]
                // An object already at the key with the same MD5 is taken as done without
                // uploading. A different MD5 falls through and is uploaded to the same key.
                if (remoteMd5 != null && remoteMd5.equals(dedupeMd5, ignoreCase = true)) {
                    database.markResourceDone(record.itemId, key, staging.length(), dedupeMd5, existing.etag)
                    database.refreshAssetCompletion(record.localIdentifier)
                    successSinceSync++
                    return
                }
            }

            // 上传前把目标 key、大小、MD5 和暂存路径写入资源行。
            val expiresAtSec = System.currentTimeMillis() / 1000 + PRE_SIGN_EXPIRE
            // The key, size, MD5 and staging path are stored before the transfer starts.
            database.markResourceSubmitted(record.itemId, key, staging.length(), dedupeMd5, staging.absolutePath, expiresAtSec)

            // The x-storage-md5 metadata is what the stat check above reads back when the object
            // has no contentMd5.
            val options = WriteOptions(asset.mimeType, null, null, false, 0uL, 0u, mapOf("x-storage-md5" to dedupeMd5))
            val progress = UploadProgressListener(this@BackupCoordinator)
            // Both branches yield the object metadata, whose etag is stored on completion.
            val meta = if (cloud.settings.value.provider == StorageProvider.Usb || !cloud.supportsPresignWrite()) {
                // USB 或不支持预签写入的目标：直接由存储引擎上传。
                engine.uploadFile(key, staging.absolutePath, options, progress, cancelToken)
            } else {
                // 支持预签写入：通过预签 URL 上传，再读回对象元数据。
                val signed = cloud.presignPut(key, PRE_SIGN_EXPIRE.toULong(), asset.mimeType, mapOf("x-storage-md5" to dedupeMd5))
                // Blocks the IO thread until the HTTP PUT completes or fails.
                putPresigned(signed.url, signed.method, signed.headers, staging, asset.mimeType, progress)
                // A second stat is needed because the presigned PUT returns no metadata.
                engine.stat(key)
            }
            database.markResourceDone(record.itemId, key, staging.length(), dedupeMd5, meta.etag)
            database.refreshAssetCompletion(record.localIdentifier)
            // 每累计 200 次成功同步一次索引
            if (++successSinceSync >= IndexSyncer.SUCCESS_BATCH_SIZE) {
                // Sync errors are ignored, and the counter is reset whether or not the sync
                // succeeded.
                runCatching { indexSyncer.sync(engine) }
                successSinceSync = 0
            }
        } catch (e: StorageException.DeviceDetached) {
            // U 盘被拔：资源重置为待上传，交给外层等待设备回插。
            database.markResourcePending(record.itemId)
            // Rethrown so runLoop enters WaitingDevice and schedules the retry.
            throw e
        } catch (e: Exception) {
            // 取消时重置为待上传，否则记为失败（可重试）。
            if (cancelToken.isCancelled()) database.markResourcePending(record.itemId)
            else database.markResourceFailed(record.itemId, CloudStorageService.describe(e))
        } finally {
            // Runs on every path after export, including the dedupe early returns.
            staging.delete()
        }
    }

    // 按 MD5 查找远端已有对象；远端索引每轮只加载一次并缓存。
    private suspend fun remoteObjectForMd5(engine: StorageEngine, md5: String): RemoteHit? {
        val key = md5.lowercase(Locale.ROOT)
        // The remote index is loaded at most once per run once it loads successfully. A load that
        // throws leaves the cache null, so the next stamped file tries again.
        val index = remoteByContentMd5 ?: loadRemoteMd5Index(engine).also { remoteByContentMd5 = it }
        return index[key]
    }

    private suspend fun loadRemoteMd5Index(engine: StorageEngine): Map<String, RemoteHit> = withContext(Dispatchers.IO) {
        buildRemoteMd5Index(engine)
    }

    /**
     * A null byteSize makes uploadOne fall back to the local staging file length.
     */
    internal data class RemoteHit(val objectKey: String, val etag: String?, val byteSize: Long?)

    /**
     * Sends the file with the signer's headers added unchanged, using PUT when the method is
     * blank. Any non-2xx status throws, and uploadOne turns that into pending or failed depending
     * on the cancel token.
     */
    private fun putPresigned(url: String, method: String, headers: Map<String, String>, file: File, mime: String, listener: ProgressListener) {
        val body = PresignedRequestBody(mime, file, listener)
        val builder = Request.Builder().url(url)
        for ((name, value) in headers) builder.addHeader(name, value)
        builder.method(method.ifBlank { "PUT" }, body)
        /**
         * use closes the response body on every path.
         */
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) error("presign PUT ${response.code}")
        }
    }

    private fun networkAllowed(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        // A network without the internet capability counts as unavailable.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        // Example: Wi-Fi gives true. A cellular transport gives true only when allowCellular is
        // set, even if other transports are also present.
        return !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || cloud.settings.value.allowCellular
    }

    val isCharging: Boolean
        get() = (appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).isCharging

    /**
     * Photo versus video decides the resource type used in both the item id and the object key.
     */
    private fun resourceType(asset: MediaAsset) = if (asset.isVideo) LibraryRestore.VIDEO else LibraryRestore.PHOTO

    private fun refreshCounts() {
        update { it.copy(counts = database.counts()) }
    }

    /**
     * Reads, transforms and writes the whole snapshot, so every field not copied keeps its
     * previous value.
     */
    internal fun update(transform: (BackupProgressSnapshot) -> BackupProgressSnapshot) {
        _snapshot.value = transform(_snapshot.value)
    }

    private fun trace(message: String) {
        // Fire-and-forget on the main scope, so the caller does not wait for the trace to be
        // written.
        scope.launch { diagnostics.trace(message) }
    }

    companion object {
        /** 单个资源的最大上传尝试次数。 */
        private const val MAX_ATTEMPTS = 5

        /**
         * These database meta keys hold target fingerprints: the one whose index is settled, and
         * the one for which the user declined adoption.
         */
        private const val ACTIVE_TARGET_KEY = "active_target"
        private const val ADOPTION_DECLINED_KEY = "index_adoption_declined"

        /** 预签 URL 有效期（秒）。 */
        private const val PRE_SIGN_EXPIRE = 86_400L

        /** 每次取出的待上传资源批大小。 */
        private const val ENQUEUE_BATCH = 3
    }
}
