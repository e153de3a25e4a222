package net.norvezo.photos.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 自有渠道（sideload）发布信息。
 */
@Serializable
data class SideloadRelease(
    val version: String,
    @SerialName("version_code") val versionCode: Long? = null,
    val url: String? = null,
    @SerialName("release_notes") val releaseNotes: String = "",
)
