/*
 * A full-screen viewer in a Dialog: a pager over a local copy of the assets, with top and bottom
 * chrome that the pages show or hide through chromeVisible. Share, favourite and delete act on the
 * current asset through helpers launched in a coroutine. After favourite and delete, the asset is
 * read again from container.media and is replaced in the list or dropped from it, and the viewer
 * closes once the list is empty. exporting and error are state objects passed to the helpers and
 * read by the chrome.
 */
package net.norvezo.photos.ui.viewer

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import net.norvezo.photos.LocalContainer
import net.norvezo.photos.MainActivity
import net.norvezo.photos.R
import net.norvezo.photos.core.media.MediaAsset

/**
 * Translucent black behind both chrome bars, so the white icons and text stay readable over any
 * image.
 */
private val chromeColor = Color.Black.copy(alpha = 0.4f)

/**
 * Full-screen pager over [assets], opened at [initialIndex]. A tap on a page shows or hides the
 * chrome: back and title on top, share, favourite and delete below.
 */
@Composable
fun AssetViewerScreen(assets: List<MediaAsset>, initialIndex: Int, onBack: () -> Unit) {
    val container = LocalContainer.current
    // Read before the dialog, whose own context is not the Activity that share and delete need.
    val activity = LocalContext.current as Activity
    // The scope is tied to this composable, so a running share, favourite or delete is cancelled
    // when the viewer leaves composition.
    val scope = rememberCoroutineScope()
    // Favourite and delete change the media store, so the pages show a copy that is re-read after
    // each of them.
    var items by remember { mutableStateOf(assets) }
    // The page count is read from items each time, so it follows removals; initialIndex is used
    // only when the state is first created.
    val pagerState = rememberPagerState(initialPage = initialIndex) { items.size }
    // These are kept as State objects rather than delegated vars so they can be handed to
    // AssetPage and the helpers, which read and write them.
    val chromeVisible = remember { mutableStateOf(true) }
    val exporting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // A deleted asset drops out; delete may wait for the user's consent, so until then it stays.
    fun reread(asset: MediaAsset) {
        // A null result is treated as the asset being gone.
        val fresh = container.media.asset(asset.localIdentifier)
        items = if (fresh == null) {
            // minus removes the first element equal to asset; the other pages keep their state
            // because the pager keys them by localIdentifier.
            items - asset
        } else {
            // The entry is matched by identifier, since fresh is a separate object from the one in
            // the list.
            items.map { if (it.localIdentifier == fresh.localIdentifier) fresh else it }
        }
        // An empty list leaves nothing to page over, so the viewer closes.
        if (items.isEmpty()) onBack()
    }
    // The consent's answer comes back to MainActivity while the asset it was asked for is on screen.
    val consentAnswers = (activity as? MainActivity)?.consentAnswers
    // This runs once on entry and again whenever consentAnswers changes, and each time it re-reads
    // the asset on the current page. When the Activity is not MainActivity, the key is null and
    // the effect runs only once.
    LaunchedEffect(consentAnswers) { items.getOrNull(pagerState.currentPage)?.let(::reread) }
    // An error belongs to the asset it came from.
    LaunchedEffect(pagerState.currentPage) { error.value = null }

    // usePlatformDefaultWidth = false lets the dialog cover the whole screen instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onBack, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Keying pages by localIdentifier keeps each page's state when an earlier item is
            // removed.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                key = { items[it].localIdentifier },
            ) { page ->
                AssetPage(items, pagerState, chromeVisible, page)
            }
            // getOrNull covers the moment after a removal when currentPage can lie past the end of
            // the list.
            val asset = items.getOrNull(pagerState.currentPage)
            // Both bars are shown or hidden together; the top row stays at the Box's default
            // top-start position.
            if (chromeVisible.value && asset != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(chromeColor).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                            tint = Color.White,
                        )
                    }
                    Text(asset.displayName, color = Color.White, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                }
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(chromeColor).padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // When set, the error shows above the buttons until the page changes.
                    error.value?.let { Text(it, color = Color.White, style = MaterialTheme.typography.bodySmall) }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // The share button is disabled while exporting is true.
                        IconButton(
                            onClick = { scope.launch { shareAsset(activity, asset, activity, exporting, error) } },
                            enabled = !exporting.value,
                        ) { ShareButtonContent(exporting) }
                        // The re-read runs only after toggleFavorite returns, so the button is
                        // drawn from the asset as stored afterwards.
                        IconButton(onClick = {
                            scope.launch {
                                toggleFavorite(activity, asset, error)
                                reread(asset)
                            }
                        }) { FavoriteButtonContent(asset) }
                        IconButton(onClick = {
                            scope.launch {
                                // An asset that is still found after deleteAsset returns stays in
                                // the list and is re-read again by the consent effect above.
                                deleteAsset(activity, asset, error)
                                reread(asset)
                            }
                        }) {
                            Icon(
                                Icons.Outlined.Delete,
                                contentDescription = stringResource(R.string.delete),
                                tint = Color.White,
                            )
                        }
                    }
                }
            }
        }
    }
}
