/*
 * Shows the user's media as a grid of square thumbnails, either the whole library or one album,
 * chosen by scope. Assets are held in local state and refilled by reload(), which runs when the
 * screen starts, when scope or access changes, and when the full-screen viewer closes. The top bar
 * shows the title and item count, plus a menu that sets the column count and saves it to shared
 * preferences. Tapping a cell records its index, which opens AssetViewerScreen over the same list.
 * The profile sheet is opened from the bar's person icon.
 */
package net.norvezo.photos.ui.library

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import net.norvezo.photos.LocalContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.media.LibraryScope
import net.norvezo.photos.core.media.MediaAsset
import net.norvezo.photos.core.util.Formatters
import net.norvezo.photos.ui.profile.ProfileSheet
import net.norvezo.photos.ui.theme.AzaleaTheme
import net.norvezo.photos.ui.viewer.AssetViewerScreen

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryGridScreen(
    modifier: Modifier = Modifier,
    scope: LibraryScope = LibraryScope.AllMedia,
    showProfile: Boolean = false,
    onBack: (() -> Unit)? = null,
) {
    val container = LocalContainer.current
    val context = LocalContext.current
    // The preferences are read once per composition lifetime through remember, so every
    // recomposition and every menu click uses the same instance.
    val prefs = remember { context.getSharedPreferences("azalea.ui", Context.MODE_PRIVATE) }

    // The saved count is forced into 2..5 so a bad stored value can't break the grid; a stored 7
    // becomes 5, and a missing key gives 3.
    var columns by remember {
        mutableIntStateOf(prefs.getInt("gridColumnCount", 3).coerceIn(2, 5))
    }
    var assets by remember { mutableStateOf<List<MediaAsset>>(emptyList()) }
    var selectedIndex by remember { mutableStateOf<Int?>(null) }
    var showProfileSheet by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    // access is a LaunchedEffect key, so a different value on a later composition makes the effect
    // restart and reload the assets.
    val access = container.library.access.collectAsState().value

    // Replaces the whole list, never merges it, so removed assets disappear and the new order is
    // taken as given.
    fun reload() {
        assets = when (scope) {
            LibraryScope.AllMedia -> container.media.loadAll()
            is LibraryScope.Album -> container.media.loadAlbum(scope.item)
        }
    }

    // The effect is keyed on both values, so reload runs on first composition and again whenever
    // either one differs from the last run.
    LaunchedEffect(scope, access) { reload() }

    // Album screens use the album's own title, so no string resource is needed for them.
    val title = when (scope) {
        LibraryScope.AllMedia -> stringResource(R.string.library_title)
        is LibraryScope.Album -> scope.item.title
    }

    Column(modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Column {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    // The count subtitle is hidden while the list is empty, which includes the
                    // first frame before reload has filled it.
                    if (assets.isNotEmpty()) {
                        Text(
                            Formatters.itemCount(context, assets.size),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                        )
                    }
                }
            },
            navigationIcon = {
                if (onBack != null) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                    }
                } else if (showProfile) {
                    IconButton(onClick = { showProfileSheet = true }) {
                        Icon(Icons.Outlined.Person, contentDescription = null)
                    }
                }
            },
            actions = {
                IconButton(onClick = { menu = true }) {
                    Icon(
                        Icons.Outlined.GridView,
                        contentDescription = stringResource(R.string.more_options),
                    )
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // These are the same bounds used by coerceIn above, so a loaded value always
                    // matches one of the menu entries.
                    for (count in 2..5) {
                        val label = when (count) {
                            2 -> stringResource(R.string.grid_columns_2)
                            3 -> stringResource(R.string.grid_columns_3)
                            4 -> stringResource(R.string.grid_columns_4)
                            else -> stringResource(R.string.grid_columns_5)
                        }
                        // The choice updates the grid at once through columns and is written with
                        // apply(), which stores it without blocking this click. The next launch
                        // reads it back through the coerced getInt.
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                columns = count
                                prefs.edit().putInt("gridColumnCount", count).apply()
                                menu = false
                            },
                            leadingIcon = if (columns == count) {
                                { Text("✓", color = AzaleaTheme.accent) }
                            } else null,
                        )
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = AzaleaTheme.background),
        )

        // assets starts as emptyList, so this message can appear briefly before the first reload
        // finishes, even for a library that has items.
        if (assets.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(R.string.library_empty),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(
                            if (scope is LibraryScope.Album) R.string.library_empty_album else R.string.library_empty_all,
                        ),
                        modifier = Modifier.padding(start = 32.dp, top = 8.dp, end = 32.dp),
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            // GridCells.Fixed divides the width into exactly columns equal cells; with the 2 dp
            // padding and spacing, each cell is square through AssetCell's aspectRatio.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                contentPadding = PaddingValues(2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // localIdentifier is the item key, so it must be unique within the list. The index
                // captured in onClick points into the list shown now, and the viewer uses that
                // same list.
                itemsIndexed(assets, key = { _, asset -> asset.localIdentifier }) { index, asset ->
                    AssetCell(
                        asset = asset,
                        onClick = { selectedIndex = index },
                    )
                }
            }
        }
    }

    // A non-null index means the viewer is open. On back, the index is cleared first and the list
    // is then reloaded, so the grid shows the media as it is after viewing.
    selectedIndex?.let { index ->
        AssetViewerScreen(
            assets = assets,
            initialIndex = index,
            onBack = {
                selectedIndex = null
                reload()
            },
        )
    }

    // The sheet stays shown until its own onDismiss clears the flag; nothing else here resets it.
    if (showProfileSheet) {
        ProfileSheet(onDismiss = { showProfileSheet = false })
    }
}

/**
 * Draws one square thumbnail that fills its grid cell and reports taps through onClick. A favorite
 * marker or a video duration is laid on top when the asset has one.
 */
@Composable
fun AssetCell(
    asset: MediaAsset,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // size(400) asks Coil to decode a bounded image instead of the full original, which keeps
        // memory use low across many cells. Crop fills the square and trims the overflow.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(asset.uri)
                .crossfade(true)
                .size(400)
                .build(),
            contentDescription = stringResource(
                if (asset.isVideo) R.string.video else R.string.photo,
            ),
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The heart is pinned to the top-right corner, so it can't collide with the duration,
        // which sits at the bottom-right.
        if (asset.isFavorite) {
            Text(
                "♥",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp),
                color = AzaleaTheme.accent,
            )
        }
        // Only videos get the duration text; Formatters.duration turns durationMs into the label
        // shown, in white over the thumbnail.
        if (asset.isVideo) {
            Text(
                Formatters.duration(asset.durationMs),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * AutoMirrored flips the arrow in right-to-left layouts so it still points back. These are lambdas
 * because stringResource only works inside composition.
 */
internal val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.close)) }

internal val profileEntryIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Cloud, contentDescription = stringResource(R.string.profile_entry)) }

internal val gridColumnsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.GridView, contentDescription = stringResource(R.string.grid_columns)) }
