/*
 * Base for the Robolectric UI tests. Each test instance starts its own StandInGateway on a free
 * local port, stores that address as the app's endpoint, optionally signs in, and only then builds
 * MainActivity. Tests drive the screen through the compose rule and read AppViewModel state
 * directly. View model coroutines resume on the main looper, so every wait goes through await,
 * which pumps that looper. The gateway closes after each test.
 */
package top.zalviza.latentmint

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.content.Intent
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import top.zalviza.latentmint.data.GatewayEndpoint
import top.zalviza.latentmint.data.GatewayMode
import top.zalviza.latentmint.data.NativeAuthClient
import top.zalviza.latentmint.data.SecureSessionStore
import top.zalviza.latentmint.stubs.StandInGateway

/** Starts the stand-in gateway and MainActivity pointed at it through the app's endpoint setting. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Started in the initializer, so its port, and with it baseUrl, is known before launch writes
     * the endpoint.
     */
    val gateway = StandInGateway().start()
    lateinit var controller: ActivityController<MainActivity>
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val store by lazy { SecureSessionStore(context) }
    /**
     * Fetched anew on every read from the activity's ViewModelProvider, so it only works after
     * launch has set controller; repeated reads give the same AppViewModel.
     */
    val model: AppViewModel get() = ViewModelProvider(controller.get())[AppViewModel::class.java]
    val state: LatentmintUiState get() = model.uiState.value

    @After
    fun stopGateway() = gateway.close()

    /** Points the app at the stand-in (cloud mode uses it as the cloud base), signs in if asked, and launches. */
    fun launch(signedIn: Boolean = true, cloud: Boolean = false, intent: Intent? = null) {
        // Written before signing in and before the activity is built, because NativeAuthClient
        // below is handed this same store.
        store.saveEndpoint(
            if (cloud) GatewayEndpoint(GatewayMode.CLOUD, gateway.baseUrl) else GatewayEndpoint.selfHosted(gateway.baseUrl),
        )
        if (signedIn) runBlocking {
            val auth = NativeAuthClient(context, store)
            if (cloud) auth.loginWithPassword(StandInGateway.EMAIL, StandInGateway.PASSWORD)
            else auth.signInToSelfHostedGateway(StandInGateway.USERNAME, StandInGateway.PASSWORD)
        }
        // The factory is a static singleton that would keep the previous test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // A signed-in launch counts as ready once the device list has arrived and loading has
        // cleared; the gateway always lists two devices.
        if (signedIn) await { state.devices.isNotEmpty() && !state.loading }
    }

    /** A file the system picker would hand over: a content:// Uri whose provider names it. */
    fun pickedFile(name: String, bytes: ByteArray): Uri {
        // Registers PickedFiles under the authority picked, so a display-name query on the Uri
        // below returns its last path segment.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        return Uri.parse("content://picked/$name").also { shadowOf(context.contentResolver).registerInputStream(it, bytes.inputStream()) }
    }

    /** Runs the main looper, where the view model's coroutines resume, until [condition] holds. */
    fun await(condition: () -> Boolean) {
        // Allows fifteen seconds of wall-clock time; a timeout fails with the whole UI state in
        // the message.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; state: $state" }
            // Advances the main looper's clock by 20 ms and runs whatever falls due, such as
            // posted coroutine resumptions and short delays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // A short real pause lets work on other threads, such as HTTP calls to the gateway,
            // finish and post back.
            Thread.sleep(5)
        }
        compose.waitForIdle()
    }

    fun awaitText(text: String) = await { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Goes through node, so the target is scrolled into view first; the text must match exactly
     * one node, or the lookup fails.
     */
    fun click(text: String) = node(text).performClick()

    fun type(label: String, text: String) = node(label).performTextInput(text)

    /** The node with this text, scrolled into view where it sits in a scrolling column. */
    fun node(text: String) = compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }

    /** Sends a chat message from the input row and waits until its run has stopped streaming. */
    fun sendFromScreen(text: String) {
        type("输入消息", text)
        click("发送")
        // The run is over only when sending has cleared and the last entry is an assistant reply
        // that has stopped streaming.
        await { !state.sending && state.messages.last().role == "assistant" && !state.messages.last().streaming }
    }
}

/**
 * Bare provider for pickedFile: query answers any Uri with one DISPLAY_NAME row holding its last
 * path segment, and every other operation returns null or 0.
 */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
