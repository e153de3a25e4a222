/*
 * Shows the library's albums in a two-column grid with a user section and a smart section, and
 * swaps the whole screen for an album's photo grid when a tile is tapped. AlbumsScreen keeps all
 * state in remembered values: the two album lists, the opened album and whether the profile sheet
 * is open. It fills the lists from the first and second parts of the media source's loadAlbums
 * result. AlbumCover draws a single tile and reports taps only through its callback, which sets
 * the opened album in AlbumsScreen.
 */
package net.norvezo.photos.ui.albums

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import net.norvezo.photos.LocalContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.media.AlbumItem
import net.norvezo.photos.core.media.LibraryScope
import net.norvezo.photos.core.util.Formatters
import net.norvezo.photos.ui.library.LibraryGridScreen
import net.norvezo.photos.ui.profile.ProfileSheet
import net.norvezo.photos.ui.theme.AzaleaTheme

@Composable
fun AlbumsScreen(modifier: Modifier = Modifier) {
    val container = LocalContainer.current
    val context = LocalContext.current
    var userAlbums by remember { mutableStateOf<List<AlbumItem>>(emptyList()) }
    var smartAlbums by remember { mutableStateOf<List<AlbumItem>>(emptyList()) }
    var openedAlbum by remember { mutableStateOf<AlbumItem?>(null) }
    var showProfile by remember { mutableStateOf(false) }

    // The effect is keyed on the current library access value, so it cancels and reruns loadAlbums
    // each time that value changes. Until the first load finishes, both lists are empty and the
    // empty message is shown.
    LaunchedEffect(container.library.access.collectAsState().value) {
        val albums = container.media.loadAlbums()
        userAlbums = albums.first
        smartAlbums = albums.second
    }

    // An opened album replaces the album list with its photo grid.
    openedAlbum?.let { album ->
        LibraryGridScreen(modifier, LibraryScope.Album(album), false) { openedAlbum = null }
        // The effect is declared above this early return, so it stays active while an album is
        // open. The remembered lists show again without a reload once the back callback sets
        // openedAlbum to null. The profile sheet below is never drawn while an album is open.
        return
    }

    Column(modifier.fillMaxSize()) {
        TopAppBar(
            title = {},
            actions = {
                IconButton(onClick = { showProfile = true }) { Icon(Icons.Outlined.Photo, null) }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = AzaleaTheme.background)
        )

        // The empty message appears only when both lists are empty. If either list has items, the
        // grid is shown, even when the other list is empty.
        if (userAlbums.isEmpty() && smartAlbums.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.albums_empty))
                    Text(stringResource(R.string.albums_empty_desc),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // A section is left out entirely, header included, when its list is empty. Each
                // header spans both columns of the fixed two-column grid, so the album tiles
                // always start on a new row.
                if (userAlbums.isNotEmpty()) {
                    item(span = { GridItemSpan(2) }) {
                        Text(stringResource(R.string.albums_user_section),
                            style = MaterialTheme.typography.titleSmall)
                    }
                    // Keys must be unique across both sections, because the lazy grid rejects
                    // duplicate keys.
                    items(userAlbums, key = { it.id }) { album -> AlbumCover(album, context) { openedAlbum = album } }
                }
                if (smartAlbums.isNotEmpty()) {
                    item(span = { GridItemSpan(2) }) {
                        Text(stringResource(R.string.albums_smart_section),
                            style = MaterialTheme.typography.titleSmall)
                    }
                    items(smartAlbums, key = { it.id }) { album -> AlbumCover(album, context) { openedAlbum = album } }
                }
            }
        }
    }
    // The sheet is drawn after the Column, so it sits on top of the list. Its dismiss callback
    // clears the flag.
    if (showProfile) ProfileSheet({ showProfile = false })
}

/**
 * Draws a square tile with rounded corners, followed by the album title on one line and a dimmer
 * item count. Tapping anywhere in the column runs onClick.
 */
@Composable
private fun AlbumCover(item: AlbumItem, context: Context, onClick: () -> Unit) {
    Column(
        Modifier.clickable(onClick = onClick)
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp)),
            Alignment.Center
        ) {
            // An album with no cover shows a centered photo icon instead of an image. Otherwise
            // the cover image is cropped to fill the square.
            if (item.cover != null) {
                AsyncImage(model = item.cover.uri, contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Outlined.Photo, null)
            }
        }
        Text(item.title, modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        // The count text comes from Formatters, which takes the Context passed down from
        // AlbumsScreen.
        Text(Formatters.itemCount(context, item.count),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall)
    }
}
