/*
 * Shows up to 20 pending backup records as rows with no click handler and no chevron, each titled
 * by its original filename or, when that is null, by its itemId.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.runtime.Composable

import net.norvezo.photos.core.backup.BackupResourceRecord

/** 待上传项列表（最多 20 项，标题为文件名）。 */
internal class BackupWaitingList(
    private val waiting: List<BackupResourceRecord>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // For example, 25 waiting records give 20 rows; indices 0 to 18 get a divider and index
        // 19, the last one shown, does not.
        val shown = waiting.take(20)
        shown.forEachIndexed { index, row ->
            ProfileNavRow(
                icon = Icons.Outlined.HourglassEmpty,
                title = row.originalFilename ?: row.itemId,
                onClick = null,
                showDivider = index != shown.lastIndex,
                showChevron = false,
            )
        }
    }
}
