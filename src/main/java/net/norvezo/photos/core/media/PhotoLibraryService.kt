package net.norvezo.photos.core.media

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Media read access, worked out from the granted runtime permissions, and the one MediaStore
 * observer that tells the backup and usage services about library changes.
 */
class PhotoLibraryService(private val app: Application) {
    enum class Access {
        Undetermined, Denied, Limited, Authorized;

        val canBrowse: Boolean get() = this == Limited || this == Authorized
    }

    private val _access = MutableStateFlow(Access.Undetermined)
    val access: StateFlow<Access> = _access.asStateFlow()

    // Android cannot tell "never asked" from "refused", so nothing granted counts as Denied only
    // once this process has asked.
    private var requested = false
    private val handlers = CopyOnWriteArrayList<() -> Unit>()

    init {
        refreshAccess()
        app.contentResolver.registerContentObserver(
            MediaStore.AUTHORITY_URI,
            true,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    handlers.forEach { it() }
                }
            },
        )
    }

    fun refreshAccess() {
        _access.value = when {
            fullPermissions().all { granted(it) } -> Access.Authorized
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> Access.Limited
            requested -> Access.Denied
            else -> Access.Undetermined
        }
    }

    fun requiredPermissions(): Array<String> {
        requested = true
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            fullPermissions() + Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        } else {
            fullPermissions()
        }
    }

    fun openSystemSettings(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)),
        )
    }

    /**
     * Asking again while access is partial makes the system show its picker for the selection; the
     * new access is read on the activity's next resume.
     */
    fun presentPhotoPicker(activity: Activity) {
        activity.requestPermissions(requiredPermissions(), PICKER_REQUEST)
    }

    fun addChangeHandler(handler: () -> Unit) {
        handlers += handler
    }

    private fun fullPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    private fun granted(permission: String) =
        app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val PICKER_REQUEST = 4103
    }
}
