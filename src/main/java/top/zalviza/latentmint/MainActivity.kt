/*
 * Hosts the Compose app, passes each launch or new intent to the view model, and lets the UI start
 * login through the view model with this activity.
 */
package top.zalviza.latentmint

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launch intent goes to the view model before content is set; onNewIntent covers later
        // intents.
        viewModel.handleIntent(intent)
        setContent {
            LatentmintApp(
                viewModel = viewModel,
                onStartOAuth = { viewModel.beginLogin(this@MainActivity) },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the launch intent.
        setIntent(intent)
        viewModel.handleIntent(intent)
    }
}
