/*
 * Draws the favourite toggle's icon from the asset's favourite flag.
 */
package net.norvezo.photos.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import net.norvezo.photos.R
import net.norvezo.photos.core.media.MediaAsset
import net.norvezo.photos.ui.theme.AzaleaTheme

@Composable
fun FavoriteButtonContent(asset: MediaAsset) {
    // All three choices follow isFavorite: when set, the Favorite icon in accent with the
    // unfavorite label; when not, the border icon in white with the favorite label, so the
    // description names what a tap would do.
    Icon(
        imageVector = if (asset.isFavorite) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder,
        contentDescription = stringResource(if (asset.isFavorite) R.string.unfavorite else R.string.favorite),
        tint = if (asset.isFavorite) AzaleaTheme.accent else Color.White,
    )
}
