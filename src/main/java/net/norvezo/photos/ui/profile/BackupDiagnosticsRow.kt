/*
 * Renders one diagnostics entry row for the profile screen with the bug-report icon and the
 * diagnostics title; tapping it only calls the caller's onDiagnostics callback, and the row is
 * drawn without a divider.
 */
package net.norvezo.photos.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.norvezo.photos.R

/** 诊断入口行。 */
internal class BackupDiagnosticsRow(
    private val onDiagnostics: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        ProfileNavRow(
            icon = Icons.Outlined.BugReport,
            title = stringResource(R.string.diagnostics),
            showDivider = false,
            onClick = onDiagnostics,
        )
    }
}
