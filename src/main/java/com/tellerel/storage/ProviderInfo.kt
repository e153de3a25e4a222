/*
 * Holds a provider's id together with its display name.
 */
package com.tellerel.storage

data class ProviderInfo(
    var `id`: kotlin.String,
    var `displayName`: kotlin.String
)
