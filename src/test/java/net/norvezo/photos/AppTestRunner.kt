package net.norvezo.photos

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.lang.reflect.Method
import java.util.UUID
import java.util.concurrent.Executor
import net.norvezo.photos.core.license.DistributionChannel
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * As on a phone, the manifest's providers (WorkManager's start-up among them) are installed before
 * AzaleaApp.onCreate; Robolectric leaves them out unless asked. The environment lives in the
 * sandbox's class loader, hence the reflective call.
 */
open class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** Play as the installer, which lets storage and backup past the licence gate; the channel is cached process-wide. */
fun installFromPlay(app: Application) {
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    DistributionChannel.clearCacheForTests()
}

/** An active network with internet over [transport]. */
fun connect(app: Application, transport: Int = NetworkCapabilities.TRANSPORT_WIFI) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Parameters for calling a worker's doWork directly, on this thread. */
fun workerParams(): WorkerParameters {
    val direct = Executor { it.run() }
    return WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
        WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
        { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
    )
}

/** Opens the profile sheet from the grid, whose profile button is its only clickable node without a label. */
fun ComposeTestRule.openProfile(app: Context) {
    val unlabelled = hasClickAction() and SemanticsMatcher("unlabelled") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }
    waitUntil(10_000) { onAllNodes(unlabelled).fetchSemanticsNodes().isNotEmpty() }
    onNode(unlabelled).performClick()
    awaitText(app.getString(R.string.profile_title))
}

fun ComposeTestRule.awaitText(text: String) = waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
