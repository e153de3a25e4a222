package com.tellerel.storage

import android.content.Context
import android.net.Uri
import net.norvezo.photos.AzaleaApp

/**
 * Loads the native engine and registers the app's USB FileBridge (from AzaleaApp.onCreate).
 */
object StorageEngineInit {
    fun init(context: Context) {
        val app = context.applicationContext
        initialize()
        // Runs before AzaleaApp builds its container, so the active volume is looked up per call.
        registerFileBridge(SafFileBridge(app) {
            (app as AzaleaApp).container.cloud.activeProfile?.volumeUri?.let(Uri::parse)
        })
    }
}
