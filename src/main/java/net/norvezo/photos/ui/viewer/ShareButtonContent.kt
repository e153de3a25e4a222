/*
 * Draws the share button's content, showing a small white spinner in place of the share icon while
 * an export runs.
 */
package net.norvezo.photos.ui.viewer

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.norvezo.photos.R

@Composable
fun ShareButtonContent(exporting: MutableState<Boolean>) {
    // Reading the state here recomposes this when the flag flips, as shareAsset sets it before
    // exporting and clears it afterwards.
    if (exporting.value) {
        // An 18 dp spinner with a 2 dp stroke fits inside the space of the icon it replaces.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            imageVector = Icons.Outlined.Share,
            contentDescription = stringResource(R.string.share),
            tint = Color.White,
        )
    }
}
