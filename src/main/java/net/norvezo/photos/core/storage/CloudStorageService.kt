/*
 * Keeps storage profiles, the active profile id and backup preferences as JSON in private
 * SharedPreferences, with keys in SecureStore, and exposes them as StateFlows. settings is
 * produced only by merged, first at construction and then in publish, which upsertProfile and
 * savePreferences call. publish notifies target listeners only when the target fingerprint
 * changes. sharedEngine caches one StorageEngine behind a mutex for the verify and presign paths,
 * while testConnection builds a throwaway engine. The companion's describe turns exceptions into
 * localized text through the context stored at construction.
 */
package net.norvezo.photos.core.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.tellerel.storage.PresignedPut
import com.tellerel.storage.StorageConfig
import com.tellerel.storage.StorageEngine
import com.tellerel.storage.StorageException
import com.tellerel.storage.WriteOptions
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.norvezo.photos.R

/**
 * 存储目标：profile 列表、当前 profile、备份偏好与用过的 U 盘，以及按目标共享的存储引擎。
 */
class CloudStorageService(private val app: Context, private val secure: SecureStore) {
    private val prefs = app.getSharedPreferences("azalea.storage", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    // Loaded synchronously: AzaleaApp schedules from settings.value right after construction.
    private val _profiles = MutableStateFlow(load(KEY_PROFILES) ?: emptyList<StorageProfile>())
    val profiles: StateFlow<List<StorageProfile>> = _profiles.asStateFlow()
    private val _activeProfileId = MutableStateFlow(prefs.getString(KEY_ACTIVE, null))
    val activeProfileId: StateFlow<String?> = _activeProfileId.asStateFlow()
    private val _preferences = MutableStateFlow(load(KEY_PREFERENCES) ?: BackupPreferences())
    val preferences: StateFlow<BackupPreferences> = _preferences.asStateFlow()
    /**
     * Declared after the profile, active id and preference flows because merged reads all three
     * during construction.
     */
    private val _settings = MutableStateFlow(merged())
    val settings: StateFlow<CloudStorageSettings> = _settings.asStateFlow()
    private val _connectionState = MutableStateFlow<CloudConnectionState>(CloudConnectionState.Idle)
    val connectionState: StateFlow<CloudConnectionState> = _connectionState.asStateFlow()

    /**
     * Called from publish with the new fingerprint, in the order listeners were added.
     */
    private val targetListeners = mutableListOf<(String) -> Unit>()
    private val engineLock = Mutex()
    // The key holds the credentials too, so a corrected key builds a new engine for the same target.
    private var engine: Pair<List<String?>, StorageEngine>? = null

    init {
        // Set on every construction; calling describe before any service exists throws, because
        // appContext is lateinit.
        appContext = app
    }

    /**
     * Null when no profile has the active id, including when that id is null.
     */
    val activeProfile: StorageProfile?
        get() = _profiles.value.firstOrNull { it.id == _activeProfileId.value }

    fun onTargetChanged(listener: (String) -> Unit) {
        targetListeners += listener
    }

    /**
     * Synchronized with the other writers, so reading the list, replacing it and writing it to
     * prefs are not interleaved.
     */
    @Synchronized
    fun upsertProfile(profile: StorageProfile, activate: Boolean) {
        val list = _profiles.value
        // A profile with the same id is replaced at its position; otherwise the profile is
        // appended.
        _profiles.value = if (list.any { it.id == profile.id }) {
            list.map { if (it.id == profile.id) profile else it }
        } else {
            list + profile
        }
        // Without activate, the current active id is written back unchanged, possibly null.
        if (activate) _activeProfileId.value = profile.id
        prefs.edit()
            .putString(KEY_PROFILES, json.encodeToString(_profiles.value))
            .putString(KEY_ACTIVE, _activeProfileId.value)
            .apply()
        publish()
    }

    @Synchronized
    fun savePreferences(preferences: BackupPreferences) {
        _preferences.value = preferences
        prefs.edit().putString(KEY_PREFERENCES, json.encodeToString(preferences)).apply()
        publish()
    }

    fun storedAccessKey(id: String): String = secure.read(SecureStore.Account.AccessKey(id)).orEmpty()

    /** A guest Samba share uses no account, so both keys are dropped. */
    fun saveAccessKey(id: String, value: String, guest: Boolean) {
        // In guest mode the value is ignored and both stored keys are cleared.
        if (guest) secure.clearCredentials(id) else secure.save(SecureStore.Account.AccessKey(id), value)
    }

    /** The form never shows the stored secret, so an empty value keeps it. */
    fun saveSecretKey(id: String, value: String, guest: Boolean) {
        if (guest) secure.clearCredentials(id)
        else if (value.isNotEmpty()) secure.save(SecureStore.Account.SecretKey(id), value)
    }

    fun persistableTreeUri(uri: Uri) {
        app.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
    }

    @Synchronized
    fun rememberVolume(uri: Uri, name: String) {
        // Any entry for the same uri is dropped before appending, so a renamed volume keeps one
        // entry, with the new name, at the end.
        val volumes = (load<List<KnownVolume>>(KEY_VOLUMES) ?: emptyList())
            .filter { it.uri != uri.toString() } + KnownVolume(uri.toString(), name)
        prefs.edit().putString(KEY_VOLUMES, json.encodeToString(volumes)).apply()
    }

    /**
     * Under the mutex, so concurrent callers that share one cache key get one engine.
     */
    suspend fun sharedEngine(): StorageEngine = engineLock.withLock {
        val settings = settings.value
        val id = activeProfile?.id.orEmpty()
        val accessKey = secure.read(SecureStore.Account.AccessKey(id))
        val secretKey = secure.read(SecureStore.Account.SecretKey(id))
        val key = listOf(settings.targetFingerprint, accessKey, secretKey)
        // A cached engine with an equal key is returned; otherwise a new one is built on IO and
        // replaces the cache.
        engine?.takeIf { it.first == key }?.second
            ?: withContext(Dispatchers.IO) { StorageEngine(config(settings, accessKey, secretKey)) }
                .also { engine = key to it }
    }

    /** On failure the reason is left in [connectionState]; a detached drive is rethrown for the coordinator's wait. */
    suspend fun verifyReadWrite(): Boolean = try {
        // Uses the shared engine, so a failure here can also come from building it.
        checkReadWrite(sharedEngine())
        _connectionState.value = CloudConnectionState.Ok(app.getString(R.string.connection_ok))
        true
    } catch (e: Exception) {
        _connectionState.value = CloudConnectionState.Failed(describe(e))
        // Only DeviceDetached escapes; every other failure returns false with the reason stored.
        if (e is StorageException.DeviceDetached) throw e
        false
    }

    suspend fun supportsPresignWrite(): Boolean = sharedEngine().capabilities().presignWrite

    /**
     * Signed by the shared engine, so the URL points at the active profile's target using its
     * stored keys.
     */
    suspend fun presignPut(key: String, expireSecs: ULong, contentType: String, metadata: Map<String, String>): PresignedPut =
        sharedEngine().presignPut(key, expireSecs, WriteOptions(contentType, null, null, userMetadata = metadata))

    /**
     * Tests a profile before it is saved: a validation error ends the test with no network use,
     * and the engine built here is closed by use after the probe.
     */
    suspend fun testConnection(profile: StorageProfile, accessKey: String, secretKey: String) {
        _connectionState.value = CloudConnectionState.Testing
        val settings = profile.toSettings()
        settings.validate(app)?.let {
            _connectionState.value = CloudConnectionState.Failed(it)
            return
        }
        _connectionState.value = try {
            // An empty secret from the form falls back to the stored one, in line with
            // saveSecretKey's rule that empty means unchanged.
            val secret = secretKey.ifEmpty { secure.read(SecureStore.Account.SecretKey(profile.id)).orEmpty() }
            withContext(Dispatchers.IO) { StorageEngine(config(settings, accessKey, secret)) }
                .use { checkReadWrite(it) }
            CloudConnectionState.Ok(app.getString(R.string.connection_ok))
        } catch (e: Exception) {
            CloudConnectionState.Failed(describe(e))
        }
    }

    // A unique key per call, so two devices verifying one target do not read each other's probe.
    private suspend fun checkReadWrite(engine: StorageEngine) {
        val key = ".azalea-verify-${UUID.randomUUID()}"
        val data = key.toByteArray(Charsets.UTF_8)
        engine.write(key, data, WriteOptions(null, null, null), null, null)
        // check throws IllegalStateException on a mismatch, which callers report through describe.
        check(engine.read(key, null).contentEquals(data)) { "read-back mismatch" }
        engine.delete(key)
    }

    private fun config(settings: CloudStorageSettings, accessKey: String?, secretKey: String?): StorageConfig {
        // Keys go only to providers that require them and never to a guest Samba share; empty keys
        // become null. Example: a guest Samba profile gets null for both keys even when keys are
        // stored.
        val account = settings.provider.requiresCredentials && !(settings.provider == StorageProvider.Samba && settings.guest)
        return StorageConfig(
            settings.engineId,
            // The usb engine reaches its volume through the FileBridge; the volume names the bucket.
            if (settings.provider == StorageProvider.Usb) settings.volumeUri.orEmpty() else settings.bucket.trim(),
            settings.endpoint.trim().ifEmpty { null },
            settings.region.trim().ifEmpty { null },
            accessKey?.takeIf { account && it.isNotEmpty() },
            secretKey?.takeIf { account && it.isNotEmpty() },
            null,
            settings.root.trim().ifEmpty { null },
            settings.engineExtra(),
        )
    }

    /**
     * Target fields come from the active profile, or from empty settings when there is none; the
     * four backup toggles always come from preferences.
     */
    private fun merged(): CloudStorageSettings {
        val p = _preferences.value
        return (activeProfile?.toSettings() ?: CloudStorageSettings.empty).copy(
            autoBackupEnabled = p.autoBackupEnabled,
            allowCellular = p.allowCellular,
            backgroundBackupRequiresPower = p.backgroundBackupRequiresPower,
            liveActivityEnabled = p.liveActivityEnabled,
        )
    }

    private fun publish() {
        val before = _settings.value.targetFingerprint
        _settings.value = merged()
        val after = _settings.value.targetFingerprint
        // Example: saving preferences alone leaves the fingerprint unchanged, so no listener runs;
        // activating a profile for another target calls each listener with the new fingerprint.
        if (after != before) targetListeners.forEach { it(after) }
    }

    /**
     * Decoding errors propagate to the caller; ignoreUnknownKeys only tolerates extra fields.
     */
    private inline fun <reified T> load(key: String): T? = prefs.getString(key, null)?.let { json.decodeFromString<T>(it) }

    companion object {
        private const val KEY_PROFILES = "profiles"
        private const val KEY_ACTIVE = "activeProfileId"
        private const val KEY_PREFERENCES = "preferences"
        private const val KEY_VOLUMES = "knownVolumes"

        // describe has no context parameter; the service sets the application context when built.
        private lateinit var appContext: Context

        fun describe(e: Throwable): String {
            // The detail is the message with its fixed prefix removed, or toString when that
            // leaves nothing.
            val detail = e.message.orEmpty().removePrefix("v1=").ifEmpty { e.toString() }
            val id = when (e) {
                is StorageException.Network -> R.string.network_error
                is StorageException.PermissionDenied -> R.string.storage_permission_denied
                is StorageException.NotFound -> R.string.storage_not_found
                is StorageException.InvalidConfig, is StorageException.UnsupportedProvider -> R.string.storage_invalid_config
                is StorageException.DeviceDetached -> R.string.storage_device_detached
                is StorageException.OutOfSpace -> R.string.storage_out_of_space
                is StorageException.Cancelled -> R.string.storage_cancelled
                else -> R.string.storage_error_fmt
            }
            // Each storage error maps to its own resource, and every other exception uses
            // storage_error_fmt; all are formatted with the detail as their argument.
            return appContext.getString(id, detail)
        }
    }
}
