/*
 * Lists failed backup records as rows, each showing its filename and last error, and lets the user
 * retry that item from the row itself or from a BackupRetryButton placed as the row's trailing
 * content.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.runtime.Composable

import net.norvezo.photos.AppContainer
import net.norvezo.photos.core.backup.BackupResourceRecord

/** 失败项列表（最多 20 项，每项可重试）。 */
internal class BackupFailedList(
    private val failed: List<BackupResourceRecord>,
    private val container: AppContainer,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // Only the first 20 records are drawn, so 35 failures give 20 rows and an empty list draws
        // nothing.
        val shown = failed.take(20)
        shown.forEachIndexed { index, row ->
            ProfileNavRow(
                icon = Icons.Outlined.ErrorOutline,
                title = row.originalFilename ?: row.itemId,
                subtitle = row.lastError,
                onClick = { container.backup.retryOne(row.itemId) },
                showDivider = index != shown.lastIndex,
                trailing = { BackupRetryButton(container, row)() },
            )
        }
    }
}
