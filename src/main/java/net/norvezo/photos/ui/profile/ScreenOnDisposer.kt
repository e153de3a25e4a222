/*
 * Clears the keep-screen-on flag from the activity's window when the owning Compose effect is
 * disposed; if the activity or its window is null, nothing happens.
 */
package net.norvezo.photos.ui.profile

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** 释放屏幕常亮锁。 */
internal class ScreenOnDisposer(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
