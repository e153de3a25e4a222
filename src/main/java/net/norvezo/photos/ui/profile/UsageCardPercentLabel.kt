/*
 * Shows a usage percentage as bold accent-coloured text inside padding, so 42 is drawn as "42%".
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.norvezo.photos.ui.theme.AzaleaTheme

/** 用量百分比标签。 */
@Composable
internal fun UsageCardPercentLabel(percent: Int) {
    // The value is shown as given, with no clamping, so 120 shows as "120%".
    Text(
        "$percent%",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = AzaleaTheme.accent, fontWeight = FontWeight.Bold,
    )
}
