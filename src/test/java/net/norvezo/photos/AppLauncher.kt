package net.norvezo.photos

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import net.norvezo.photos.stubs.PhoneProviders
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView

/**
 * The start: runs the app (AzaleaApp and MainActivity from the manifest) over the phone's stand-ins,
 * seeded from -Dmedia.dir, prints what the screen shows and, where native graphics loads, saves
 * target/screen.png. -Dgrant=true grants the media permissions first. Not part of the plain test run.
 */
@RunWith(AppLauncher.Runner::class)
class AppLauncher {
    /** Robolectric's native graphics, needed for the PNG, ships for x86_64 only; elsewhere the screen is only printed. */
    class Runner(testClass: Class<*>) : AppTestRunner(
        testClass.also { if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE") },
    )

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val work = File("target/launcher").apply { deleteRecursively() }
        val seed = System.getProperty("media.dir").orEmpty().ifBlank { null }?.let(::File)
        val media = File(work, "media")
        if (seed == null) samples(media)
        PhoneProviders.mediaStore(media, seed)
        PhoneProviders.usbDrive(File(work, "usb"))
        if (System.getProperty("grant") == "true") {
            shadowOf(ApplicationProvider.getApplicationContext<AzaleaApp>())
                .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        }
        // Draw every frame as a phone does, so that fades which time themselves by drawing complete.
        ShadowView.setUseRealDrawTraversals(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Loading runs on background threads; let it land while the main looper's clock moves on
            // (so fades and other animations finish), then let Compose settle.
            repeat(30) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.waitForIdle()
            }
            compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                val indent = "  ".repeat(generateSequence(node) { it.parent }.count() - 1)
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("${indent}text: $it") }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("${indent}field: $it") }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("${indent}description: $it") }
            }
            // The windows (the activity's, then any dialog over it) drawn into one picture; a bitmap of
            // Robolectric's legacy graphics holds no pixels, so only native graphics writes it.
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                val windows = WindowManagerGlobal.getInstance()
                val roots = windows.viewRootNames.map { windows.getRootView(it) }
                val screen = Bitmap.createBitmap(roots[0].width, roots[0].height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(screen)
                roots.forEach { view ->
                    val params = view.layoutParams as WindowManager.LayoutParams
                    if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                        canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                    }
                    // Robolectric leaves every window at 0,0; each is placed by its gravity, as the window manager does.
                    val at = Rect()
                    Gravity.apply(params.gravity, view.width, view.height, Rect(0, 0, screen.width, screen.height), params.x, params.y, at)
                    canvas.save()
                    canvas.translate(at.left.toFloat(), at.top.toFloat())
                    view.draw(canvas)
                    canvas.restore()
                }
                File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen: target/screen.png")
            }
        }
    }

    /** Three small solid-colour photos, a minute apart. */
    private fun samples(dir: File) {
        val camera = File(dir, "DCIM/Camera").apply { mkdirs() }
        listOf(0xE57373, 0x81C784, 0x64B5F6).forEachIndexed { i, rgb ->
            val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 64, 48, IntArray(64 * 48) { rgb }, 0, 64) }
            File(camera, "sample-${i + 1}.png").also { ImageIO.write(image, "png", it) }
                .setLastModified(System.currentTimeMillis() - i * 60_000L)
        }
    }
}
