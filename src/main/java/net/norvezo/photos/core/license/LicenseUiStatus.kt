package net.norvezo.photos.core.license

/** What the profile and licence screens show; the only two states they handle. */
sealed class LicenseUiStatus {
    data class Licensed(val email: String) : LicenseUiStatus()

    data object Unlicensed : LicenseUiStatus()
}
