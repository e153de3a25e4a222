package net.norvezo.photos.core.license

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import net.norvezo.photos.core.storage.SecureStore
import net.norvezo.salelicense.LicenseClient
import net.norvezo.salelicense.LicenseStatus
import net.norvezo.salelicense.LicenseTicket
import net.norvezo.salelicense.LicenseException as ClientException

/**
 * The licence gate of side-loaded installs. The licence is a token kept in SecureStore and judged
 * by the native client; when the client fails to load, the service stays Unlicensed and every
 * server call fails.
 */
class LicenseService(private val context: Context, private val secure: SecureStore) {

    // The app ships no product token and no key.
    private val client = runCatching { LicenseClient(API_BASE, PRODUCT_SLUG, "", "") }

    private val _status = MutableStateFlow(cachedStatus())
    val status: StateFlow<LicenseUiStatus> = _status.asStateFlow()

    val requiresLicense: Boolean get() = DistributionChannel.resolve(context).requiresLicense

    /** True where no licence is required, so Play installs pass the gate. */
    val isLicensed: Boolean get() = !requiresLicense || _status.value is LicenseUiStatus.Licensed

    suspend fun requestOtp(email: String): Result<Unit> = call { it.requestOtp(email) }

    suspend fun activate(email: String, code: String): Result<Unit> = call {
        val deviceId = secure.read(SecureStore.Account.DeviceId).orEmpty()
        keep(it.activate(email, code, deviceId, Build.MODEL, "android"))
    }

    /** Heartbeat: trades the stored token for a fresh ticket; no token, nothing to do. */
    suspend fun refresh(): Result<Unit> {
        val token = secure.read(SecureStore.Account.LicenseToken) ?: return Result.success(Unit)
        // A refused heartbeat leaves the status to the client's judgement of the stored ticket.
        return call { keep(it.refresh(token)) }.also { _status.value = cachedStatus() }
    }

    fun clear() {
        secure.delete(SecureStore.Account.LicenseToken)
        secure.delete(SecureStore.Account.LicenseEmail)
        _status.value = LicenseUiStatus.Unlicensed
    }

    fun purchaseUrl(): String = client.getOrNull()?.purchaseUrl() ?: API_BASE

    private fun keep(ticket: LicenseTicket) {
        secure.save(SecureStore.Account.LicenseToken, ticket.license)
        secure.save(SecureStore.Account.LicenseEmail, ticket.email)
        _status.value = cachedStatus()
    }

    private fun cachedStatus(): LicenseUiStatus {
        val token = secure.read(SecureStore.Account.LicenseToken)
        return when (val s = client.mapCatching { it.cachedStatus(token) }.getOrNull()) {
            is LicenseStatus.Licensed -> LicenseUiStatus.Licensed(s.email)
            else -> LicenseUiStatus.Unlicensed
        }
    }

    private suspend fun <T> call(block: (LicenseClient) -> T): Result<T> = withContext(Dispatchers.IO) {
        client.mapCatching(block).fold({ Result.success(it) }, { Result.failure(it.toLicenseException()) })
    }

    private fun Throwable.toLicenseException(): LicenseException = when (this) {
        is ClientException.NotPurchased -> LicenseException.NotPurchased(purchaseUrl)
        is ClientException.Inactive -> LicenseException.Inactive(purchaseUrl)
        is ClientException.DeviceLimit -> LicenseException.DeviceLimit
        is ClientException.InvalidLicense -> LicenseException.Server("invalid_license")
        is ClientException.Network -> LicenseException.Server(msg)
        is ClientException.Server -> LicenseException.Server(msg)
        else -> LicenseException.Server(message ?: toString())
    }

    private companion object {
        const val API_BASE = "https://app.example"
        const val PRODUCT_SLUG = "azalea-photos"
    }
}
