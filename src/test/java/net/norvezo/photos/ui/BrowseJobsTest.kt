/*
 * Runs the browsing screens through MainActivity over a seeded media store. A RuleChain fixes the
 * setup order: TemporaryFolder first, then the phone rule, which seeds four files and grants
 * permissions chosen by test name, then the compose rule, which launches the activity inside both.
 * Every wait goes through await, which idles the main looper on each poll so that results posted
 * back are applied. The checks read the composed UI, shared preferences, MediaStore rows and the
 * permission requests and intents recorded by the activity shadow.
 */
package net.norvezo.photos.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import net.norvezo.photos.AppTestRunner
import net.norvezo.photos.MainActivity
import net.norvezo.photos.R
import net.norvezo.photos.stubs.PhoneProviders
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Jobs 1-5: start, the grid, albums, the viewer and limited access, through MainActivity over the media store stand-in. */
@RunWith(AppTestRunner::class)
class BrowseJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tmp = TemporaryFolder()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Seeds the phone and grants what the test's job starts with, before the activity starts. */
    private val phone = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                PhoneProviders.mediaStore(seed(tmp.newFolder("media")))
                // start begins with nothing granted and limitedAccess with user-selected access
                // only. Every other test gets FULL.
                val granted = when (description.methodName) {
                    "start" -> emptyArray()
                    "limitedAccess" -> arrayOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    else -> FULL
                }
                shadowOf(app).grantPermissions(*granted)
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(phone).around(compose)

    @Test
    fun start() {
        await(hasText(s(R.string.permission_title)))
        // The first start asks for the library and notifications in one request.
        assertTrue(shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList().containsAll(FULL.toList() + Manifest.permission.POST_NOTIFICATIONS))
        compose.onNodeWithText(s(R.string.permission_allow)).performClick()
        // Tapping allow asks again for at least the two media permissions.
        assertTrue(shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList().containsAll(FULL.toList()))
        // The system's permission dialog pauses the activity; refused, the gate says so.
        pauseAndResume()
        await(hasText(s(R.string.permission_denied)))
        shadowOf(app).grantPermissions(*FULL)
        pauseAndResume()
        // "4 项" appears once all four seeded files are in the grid.
        await(hasText("4 项"))
        compose.onNodeWithText(s(R.string.library_title)).assertExists()
    }

    @Test
    fun browseGrid() {
        await(hasText("4 项"))
        // clip.mp4 is 2 s long, so its cell shows 0:02.
        compose.onNodeWithText("0:02").assertExists()
        val threeColumns = cellWidth()
        compose.onNodeWithContentDescription(s(R.string.more_options)).performClick()
        compose.onNodeWithText(s(R.string.grid_columns_5)).performClick()
        compose.waitForIdle()
        val fiveColumns = cellWidth()
        // Going from 3 to 5 columns should shrink a cell to about 3/5 = 0.6 of its width. The 0.7
        // bound leaves room for spacing.
        assertTrue("$fiveColumns vs $threeColumns", fiveColumns < threeColumns * 0.7f)
        // The choice is saved in the azalea.ui preferences under gridColumnCount.
        assertEquals(5, app.getSharedPreferences("azalea.ui", Context.MODE_PRIVATE).getInt("gridColumnCount", 0))
        // Recreating the activity checks that the saved column count is read back, with the width
        // kept within 1 px.
        compose.activityRule.scenario.recreate()
        await(hasText("4 项"))
        assertEquals(fiveColumns, cellWidth(), 1f)
    }

    @Test
    fun albums() {
        await(hasText("4 项"))
        compose.onNodeWithText("相册").performClick()
        await(hasText("Camera"))
        compose.onNodeWithText("Trip").assertExists()
        compose.onNodeWithText("Camera").performClick()
        // Camera holds three of the four files: a.png, b.png and clip.mp4.
        await(hasText("3 项"))
        compose.onNodeWithText(s(R.string.albums_user_section)).assertDoesNotExist()
        // Only clip.mp4 carries the video description.
        assertEquals(1, compose.onAllNodesWithContentDescription(s(R.string.video)).fetchSemanticsNodes().size)
        // The album grid's back arrow is the first clickable node (it has no description).
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        await(hasText(s(R.string.albums_user_section)))
        // Scrolls the album list until album_videos is composed, which brings the sections near it
        // into the tree.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(s(R.string.album_videos)))
        compose.onNodeWithText(s(R.string.albums_smart_section)).assertExists()
        compose.onNodeWithText(s(R.string.album_recents)).assertExists()
    }

    @Test
    fun viewer() {
        await(hasText("4 项"))
        compose.onAllNodesWithContentDescription(s(R.string.photo)).onFirst().performClick()
        await(hasText("a.png"))
        // Zoomed in, a tap still hides and shows the chrome.
        val image = compose.onNode(hasContentDescription("a.png"))
        // The two fingers spread from 10 px to 90 px on each side of the centre, which zooms in.
        image.performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(90f, 0f), center + Offset(10f, 0f), center + Offset(90f, 0f)) }
        // The first tap hides the chrome, so back is gone. The second tap brings it back for the
        // buttons below.
        image.performClick()
        compose.onNodeWithContentDescription(s(R.string.back)).assertDoesNotExist()
        image.performClick()

        compose.onNodeWithContentDescription(s(R.string.favorite)).performClick()
        await(hasContentDescription(s(R.string.unfavorite)))
        // Reading IS_FAVORITE from MediaStore shows that the toggle reached the store, not only
        // the icon.
        assertEquals(1, favorite("a.png"))
        compose.onNodeWithContentDescription(s(R.string.unfavorite)).performClick()
        await(hasContentDescription(s(R.string.favorite)))
        assertEquals(0, favorite("a.png"))

        compose.onNodeWithContentDescription(s(R.string.share)).performClick()
        // Share wraps an ACTION_SEND in a chooser, so the test unwraps the inner intent.
        val send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream comes from the app's FileProvider, over a copy in cacheDir/Sharing that must
        // match the original byte for byte.
        assertEquals("${app.packageName}.fileprovider", shared.authority)
        assertArrayEquals(File(tmp.root, "media/DCIM/Camera/a.png").readBytes(), File(app.cacheDir, "Sharing/a.png").readBytes())

        // The consent request (4102) is sent as the system would on "allow"; the stand-in deletes.
        compose.onNodeWithContentDescription(s(R.string.delete)).performClick()
        // favorite returns null once the row is gone from the store.
        compose.waitUntil(10_000) { idle(); favorite("a.png") == null }
        assertEquals(4102, shadowOf(compose.activity).lastIntentSenderRequest.requestCode)
        // Sends the "allow" result back to the activity under the same request code.
        shadowOf(compose.activity).callOnActivityResult(4102, Activity.RESULT_OK, null)
        // After the delete, the viewer moves on to b.png.
        await(hasText("b.png"))
        compose.onNodeWithText("a.png").assertDoesNotExist()
        compose.onNodeWithContentDescription(s(R.string.back)).performClick()
        // Back in the grid, three items remain.
        await(hasText("3 项"))
    }

    @Test
    fun limitedAccess() {
        await(hasText(s(R.string.limited_banner)))
        compose.onNodeWithText(s(R.string.library_title)).assertExists()
        compose.onNodeWithText("管理选择").performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        // Managing the selection asks again for full media access under request code 4103.
        assertEquals(4103, request.requestCode)
        assertTrue(request.requestedPermissions.toList().containsAll(FULL.toList()))
        compose.onNodeWithText("用全部最终").performClick()
        // The other button opens the detail settings page for this package.
        assertEquals("package:${app.packageName}", started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).dataString)
    }

    private fun s(id: Int) = app.getString(id)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Loading and the media-store writes run on other threads and post back to the main looper. */
    private fun await(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { idle(); compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** The next activity started with [action], past the permission requests. */
    private fun started(action: String): Intent {
        var found: Intent? = null
        // Each poll drains nextStartedActivity until an intent with the action turns up. Earlier
        // intents, such as permission requests, are used up along the way.
        compose.waitUntil(10_000) {
            idle()
            found = generateSequence { shadowOf(compose.activity).nextStartedActivity }.firstOrNull { it.action == action }
            found != null
        }
        return found!!
    }

    private fun pauseAndResume() = compose.activityRule.scenario.run {
        // STARTED and then RESUMED pause and resume the activity, as the system's permission
        // dialog does.
        moveToState(Lifecycle.State.STARTED)
        moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Measures the width of the first photo cell in root coordinates.
     */
    private fun cellWidth() = compose.onAllNodesWithContentDescription(s(R.string.photo)).onFirst()
        .fetchSemanticsNode().boundsInRoot.width

    /** IS_FAVORITE of the row named [name], or null once it is gone. */
    private fun favorite(name: String): Int? = app.contentResolver.query(
        MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), arrayOf(MediaStore.MediaColumns.IS_FAVORITE),
        "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(name), null,
    )!!.use { if (it.moveToFirst()) it.getInt(0) else null }

    private companion object {
        val FULL = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)

        /** Camera: a.png, b.png and clip.mp4 (2 s); Trip: c.png; a minute apart, newest first. */
        fun seed(dir: File): File {
            // The index i sets both the first pixel's colour and the age, so no two PNGs share
            // bytes. For example, clip.mp4 at i = 3 is three minutes older than a.png.
            listOf("DCIM/Camera/a.png", "DCIM/Camera/b.png", "Pictures/Trip/c.png", "DCIM/Camera/clip.mp4").forEachIndexed { i, path ->
                val file = File(dir, path).apply { parentFile!!.mkdirs() }
                if (path.endsWith(".png")) {
                    // Each PNG is 8×6 pixels, with only the first pixel set.
                    ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0xE57373 + i) }, "png", file)
                } else {
                    // ffmpeg must be on the PATH. It writes a 2-second 64×48 test pattern as
                    // mpeg4, and waitFor keeps seeding in step with it.
                    ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x48", "-c:v", "mpeg4", file.path)
                        .start().waitFor()
                }
                file.setLastModified(System.currentTimeMillis() - i * 60_000L)
            }
            return dir
        }
    }
}
