/*
 * Represents a license check result: either Licensed, with the owning email and expiry exp, or the
 * single Unlicensed object.
 */
package net.norvezo.salelicense

/**
 * 授权判定结果。
 */

sealed class LicenseStatus {
    data class Licensed(
        val `email`: kotlin.String, 
        val `exp`: kotlin.Long
    ) : LicenseStatus() {
        companion object
    }
    
    object Unlicensed : LicenseStatus()

    companion object
}
