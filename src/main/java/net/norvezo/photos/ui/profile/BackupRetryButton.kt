/*
 * Renders a text button labelled with the retry string that asks container.backup to retry the
 * single record it was built with, identified by its itemId. BackupFailedList builds and invokes
 * one of these for each failed row as that row's trailing content.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.norvezo.photos.AppContainer
import net.norvezo.photos.R
import net.norvezo.photos.core.backup.BackupResourceRecord

/** 单项重试按钮。 */
internal class BackupRetryButton(
    private val container: AppContainer,
    private val row: BackupResourceRecord,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { container.backup.retryOne(row.itemId) }) {
            Text(stringResource(R.string.retry))
        }
    }
}
