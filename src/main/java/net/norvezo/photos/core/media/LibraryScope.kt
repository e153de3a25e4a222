/*
 * Chooses what the library covers: all media, or one wrapped AlbumItem.
 */
package net.norvezo.photos.core.media

sealed class LibraryScope {
    data object AllMedia : LibraryScope()
    data class Album(val item: AlbumItem) : LibraryScope()
}
