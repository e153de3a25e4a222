/*
 * Builds each app service once, in dependency order. SecureStore comes first because license,
 * cloud and database take it. backup, restore and usage come last because they take the database,
 * media and library instances made above them. Every property is one shared instance for as long
 * as the container lives.
 */
package net.norvezo.photos

import android.app.Application
import net.norvezo.photos.core.backup.BackupCoordinator
import net.norvezo.photos.core.backup.BackupIndexDatabase
import net.norvezo.photos.core.backup.LibraryRestore
import net.norvezo.photos.core.license.LicenseService
import net.norvezo.photos.core.media.MediaStoreRepository
import net.norvezo.photos.core.media.PhotoLibraryService
import net.norvezo.photos.core.storage.CloudStorageService
import net.norvezo.photos.core.storage.SecureStore
import net.norvezo.photos.core.update.SideloadUpdateChecker
import net.norvezo.photos.core.usage.LibraryUsageService

class AppContainer(app: Application) {
    val secure = SecureStore(app)
    val license = LicenseService(app, secure)
    val updates = SideloadUpdateChecker(app)
    val library = PhotoLibraryService(app)
    val media = MediaStoreRepository(app)
    val cloud = CloudStorageService(app, secure)
    val database = BackupIndexDatabase(app, secure = secure)
    val backup = BackupCoordinator(app, database, cloud, library, media, license)
    val restore = LibraryRestore(app, database, media)
    val usage = LibraryUsageService(database, media, library)
}
