/*
 * Tests the path rules of UsbLibrary. libraryIdFromRoot accepts only azalea followed by a
 * lowercase UUID, with slashes around it allowed. isLibraryRoot also needs that path to exist as a
 * directory on the tree that PhoneProviders.usbDrive exposes.
 */
package net.norvezo.photos.core.usb

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.util.UUID
import net.norvezo.photos.stubs.PhoneProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsbLibraryTest {
    /**
     * UUID.toString gives lowercase, which is the only case these rules accept.
     */
    private val id = UUID.randomUUID().toString()

    @Test
    fun libraryIdComesOnlyFromAContainerSlashUuidRoot() {
        assertEquals(id, UsbLibrary.libraryIdFromRoot("azalea/$id"))
        assertEquals(id, UsbLibrary.libraryIdFromRoot("/azalea/$id/"))
        assertEquals(id, UsbLibrary.libraryIdFromRoot(UsbLibrary(id, "n", 0).root))
        // A deeper path, another top folder and an uppercase UUID all return null. The root itself
        // is the assert message.
        for (root in listOf("azalea/$id/sub", "photos/$id", "azalea/${id.uppercase()}")) assertNull(root, UsbLibrary.libraryIdFromRoot(root))
    }

    @Test
    fun libraryRootMustExistAsADirectoryOnTheVolume() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val drive = Files.createTempDirectory("usb").toFile()
        val tree = PhoneProviders.usbDrive(drive)
        File(drive, "azalea/$id").mkdirs()
        val fileId = UUID.randomUUID().toString()
        // A plain file with a valid UUID name checks that existence alone is not enough.
        File(drive, "azalea/$fileId").writeText("not a directory")
        val upper = UUID.randomUUID().toString().uppercase()
        File(drive, "azalea/$upper").mkdirs()

        assertTrue(UsbLibrary.isLibraryRoot("azalea/$id", app, tree))
        assertFalse(UsbLibrary.isLibraryRoot("azalea/${UUID.randomUUID()}", app, tree))
        assertFalse(UsbLibrary.isLibraryRoot("azalea/$fileId", app, tree))
        // The uppercase name is refused even though its directory exists.
        assertFalse(UsbLibrary.isLibraryRoot("azalea/$upper", app, tree))
        // The drive was made with Files.createTempDirectory, outside any rule, so it is removed
        // here.
        drive.deleteRecursively()
    }
}
