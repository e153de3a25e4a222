/*
 * Returns OriginalContentStamp's preferred content MD5 for a staged file, along with a flag.
 */
package net.norvezo.photos.core.backup

import java.io.File

internal fun preferredStamp(staging: File, fileMd5: String): Pair<String, Boolean> =
    OriginalContentStamp.preferredContentMd5(staging, fileMd5)
