package net.norvezo.photos.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.norvezo.photos.R

/**
 * AutoMirrored flips the arrow in right-to-left layouts so it still points back. These are lambdas
 * because stringResource only works inside composition.
 */
internal val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.close)) }

internal val profileEntryIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Cloud, contentDescription = stringResource(R.string.profile_entry)) }

internal val gridColumnsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.GridView, contentDescription = stringResource(R.string.grid_columns)) }
