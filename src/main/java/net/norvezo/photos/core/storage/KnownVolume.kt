package net.norvezo.photos.core.storage

import kotlinx.serialization.Serializable

/** 历史上使用过的后端存储路径 */
@Serializable
data class KnownVolume(
    val uri: String,
    val displayName: String,
    val lastUsedAt: Long = System.currentTimeMillis(),
)
