/*
 * Building blocks shared by the profile subpages. ProfileScaffold gives the page frame with a
 * fixed top bar and scrolling content, and ProfileSection and ProfileCard put groups of rows on
 * white rounded cards. Every row variant goes through the private ProfileRow, which lays out a
 * tinted icon tile, the title and subtitle, an end slot and an inset divider. The public rows
 * differ only in what they put in the end slot and in whether the row takes clicks. The other
 * helpers reuse the same card shape and the same muted and accent colours.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.norvezo.photos.R
import net.norvezo.photos.ui.theme.AzaleaTheme

/** Shared pieces of the profile pages, laid out like ProfileHome. */

val profileCardShape: Shape = RoundedCornerShape(20.dp)

/**
 * A top-level val, so it holds the value AzaleaTheme.textSecondary had when this file's class was
 * first loaded.
 */
val profileMuted: Color = AzaleaTheme.textSecondary

/**
 * Used for the tile, the icon and the title of destructive rows in place of the accent colour.
 */
private val destructiveColor = Color(0xFFBA1A1A)

/** A subpage: a back button, the title and its actions on top, the content scrolling below. */
@Composable
fun ProfileScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // navigationBarsPadding keeps the end of the scrolling content clear of the navigation bar.
    Column(modifier = Modifier.fillMaxSize().navigationBarsPadding()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 8.dp, top = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.back))
            }
            // weight(1f) gives the title the room left between the back button and the actions, so
            // the actions sit at the right edge.
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            actions()
        }
        // weight(1f) gives this column the height left under the top bar, so only the content
        // scrolls and the bar stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            content()
            // An extra gap after the last item, added to the 18dp spacing, so the content does not
            // end flush with the bottom edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** An optional muted heading over a card. */
@Composable
fun ProfileSection(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column {
        // Without a title, the card is shown on its own.
        if (title != null) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                color = profileMuted,
                modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            )
        }
        ProfileCard(content)
    }
}

@Composable
fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    // The card is always white, whatever the theme.
    Surface(modifier = Modifier.fillMaxWidth(), shape = profileCardShape, color = Color.White) {
        Column(content = content)
    }
}

/**
 * One card row. It is tappable only with an onClick, and the chevron shows only then. The divider
 * starts under the text (16 + 38 + 16 = 70dp), where DeclarationCard's body text starts too.
 */
@Composable
fun ProfileNavRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    showDivider: Boolean = true,
    showChevron: Boolean = true,
    destructive: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The clickable modifier is added only when onClick is given; without it the row takes no taps
    // and shows no ripple.
    ProfileRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        showDivider = showDivider,
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        destructive = destructive,
    ) {
        // trailing is placed first, so a chevron, when shown, sits to its right.
        trailing?.invoke()
        if (showChevron && onClick != null) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = profileMuted)
        }
    }
}

@Composable
fun ProfileMetaRow(icon: ImageVector, title: String, value: String, showDivider: Boolean = true) {
    // A read-only row: it gets no click modifier, and the value sits at the right end in the muted
    // colour.
    ProfileRow(icon = icon, title = title, subtitle = null, showDivider = showDivider) {
        Text(value, style = MaterialTheme.typography.bodyMedium, color = profileMuted)
    }
}

/** The whole row toggles the switch. */
@Composable
fun ProfileSwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    showDivider: Boolean = true,
) {
    // The row and the switch both call onCheckedChange, and the row passes the opposite of
    // checked. The caller owns the state, so nothing changes on screen until it passes the new
    // value back.
    ProfileRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        showDivider = showDivider,
        modifier = Modifier.clickable { onCheckedChange(!checked) },
    ) {
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun ProfileRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    showDivider: Boolean,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
    end: @Composable RowScope.() -> Unit,
) {
    // A single tint drives the icon and, at 12% alpha, the tile behind it.
    val tint = if (destructive) destructiveColor else AzaleaTheme.accent
    // The caller's modifier goes on the outer column, so a click area also covers the divider.
    Column(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 16dp padding, this 38dp tile and the 16dp spacer place the text at 70dp, and the
            // divider inset below depends on these three sizes.
            Box(
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.width(16.dp))
            // weight(1f) lets the texts take the free width, which pushes the end slot to the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                // Color.Unspecified lets ordinary rows use the colour from the text style.
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (destructive) destructiveColor else Color.Unspecified,
                )
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = profileMuted)
                }
            }
            end()
        }
        if (showDivider) {
            // The 70dp start padding has to change along with the padding, tile or spacer widths
            // above.
            HorizontalDivider(modifier = Modifier.padding(start = 70.dp), color = AzaleaTheme.placeholder)
        }
    }
}

/** A tinted note with an icon; the colour defaults to the muted text colour. */
@Composable
fun ProfileNotice(icon: ImageVector, message: String, color: Color = profileMuted) {
    // The background is the same colour at 10% alpha, so the icon and text sit on a faint wash of
    // their own colour.
    Surface(modifier = Modifier.fillMaxWidth(), shape = profileCardShape, color = color.copy(alpha = 0.1f)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = color)
            Spacer(Modifier.width(12.dp))
            Text(message, style = MaterialTheme.typography.bodySmall, color = color)
        }
    }
}

/** A round-capped bar; the fraction is clamped to 0..1. */
@Composable
fun ProfileRoundedProgress(fraction: Float) {
    // The track is the accent at 12% alpha, and the inner box fills fraction of its width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(CircleShape)
            .background(AzaleaTheme.accent.copy(alpha = 0.12f)),
    ) {
        // Because of the clamp, a fraction of 1.4 draws a full bar and -0.2 draws an empty one.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(CircleShape)
                .background(AzaleaTheme.accent),
        )
    }
}

@Composable
fun ProfileCloseLabel() {
    // Only the label text, with no click handling of its own.
    Text(stringResource(R.string.close), fontWeight = FontWeight.SemiBold)
}
