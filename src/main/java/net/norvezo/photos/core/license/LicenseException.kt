package net.norvezo.photos.core.license

/**
 * Failure modes surfaced to the activation UI. Distinct types so each one maps
 * to its own user-facing string / affordance.
 */
sealed class LicenseException(message: String) : Exception(message) {

    /** No purchase exists for this user. Carries the purchase link to open. */
    class NotPurchased(val purchaseUrl: String) : LicenseException("not_purchased")

    /** A purchase exists but the subscription is not active. Carries the purchase link to open. */
    class Inactive(val purchaseUrl: String) : LicenseException("subscription_inactive")

    /** The account has reached its device limit. */
    data object DeviceLimit : LicenseException("device_limit")

    /** Any other server-side problem, with the server's message. */
    class Server(msg: String) : LicenseException(msg)
}
