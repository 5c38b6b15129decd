package top.zalviza.latentmint.stubs

import android.app.Application
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.zalviza.latentmint.AppSection
import top.zalviza.latentmint.AppViewModel
import top.zalviza.latentmint.MainActivity
import top.zalviza.latentmint.data.GatewayEndpoint
import top.zalviza.latentmint.data.SecureSessionStore

/**
 * The start command (`mvn -q test -Dtest=StartApp`): starts the stand-in gateway, points the app's
 * endpoint setting at it, launches MainActivity under Robolectric, signs in as the stand-in's user
 * and prints what the screen shows before and after.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandInGateway().start().use { gateway ->
            SecureSessionStore(ApplicationProvider.getApplicationContext<Application>())
                .saveEndpoint(GatewayEndpoint.selfHosted(gateway.baseUrl))
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            compose.waitForIdle()
            println("== ${gateway.baseUrl}, signed out:\n" + screen())
            val model = ViewModelProvider(activity)[AppViewModel::class.java]
            model.signInToSelfHostedGateway(StandInGateway.USERNAME, StandInGateway.PASSWORD)
            while (model.uiState.value.let { it.devices.isEmpty() || it.loading }) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
            println("== signed in, chat:\n" + screen())
            model.selectSection(AppSection.DEVICES)
            compose.waitForIdle()
            println("== devices:\n" + screen())
        }
    }

    private fun screen(): String =
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n")

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) + node.children.flatMap(::texts)
}
