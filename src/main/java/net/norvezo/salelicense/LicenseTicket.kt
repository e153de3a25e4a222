/*
 * Holds the ticket that activate and refresh return; its fields are var, so a ticket can be
 * changed in place.
 */
package net.norvezo.salelicense

/**
 * 授权票据：`license` 为票据字串，`email`/`exp` 为归属邮箱与到期时间。
 */

data class LicenseTicket (
    var `license`: kotlin.String,
    var `email`: kotlin.String,
    var `exp`: kotlin.Long
) {
    companion object
}
