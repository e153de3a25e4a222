/*
 * Gets the MD5 string for a staged file by delegating to ContentHasher.md5HexOfFile.
 */
package net.norvezo.photos.core.backup

import java.io.File
import net.norvezo.photos.core.util.ContentHasher

internal fun fileMd5(staging: File): String = ContentHasher.md5HexOfFile(staging)
