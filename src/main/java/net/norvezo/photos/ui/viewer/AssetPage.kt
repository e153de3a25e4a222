/*
 * Renders one page of the viewer pager, choosing a video view or a zoomable image for the asset at
 * the given index.
 */
package net.norvezo.photos.ui.viewer

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.norvezo.photos.core.media.MediaAsset

/**
 * 单个图片/视频页。视频页使用 ExoPlayer，并在离开页面时释放资源。
 */
@Composable
fun PagerScope.AssetPage(
    assets: List<MediaAsset>,
    pagerState: PagerState,
    chromeVisible: MutableState<Boolean>,
    page: Int,
) {
    // page must be a valid index into assets, or this throws.
    val asset = assets[page]
    if (asset.isVideo) {
        // Only the page the pager currently shows is active; a tap on either kind of page flips
        // the shared chrome visibility.
        VideoPage(
            asset = asset,
            isActive = pagerState.currentPage == page,
            onTap = { chromeVisible.value = !chromeVisible.value },
        )
    } else {
        ZoomableImage(
            asset = asset,
            onTap = { chromeVisible.value = !chromeVisible.value },
        )
    }
}
