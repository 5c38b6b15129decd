/*
 * Root composable: it collects the view model's uiState and shows the sign-in screen while there
 * is no session, otherwise a scaffold whose bottom bar picks an AppSection and whose body shows
 * the status banner above that section's screen. Every screen receives the same viewModel and
 * state snapshot.
 */
package top.zalviza.latentmint

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun LatentmintApp(viewModel: AppViewModel, onStartOAuth: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and
    // recomposes the tree on every new state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    MaterialTheme {
        if (state.session == null) {
            SignInScreen(viewModel, state, onStartOAuth)
        } else {
            // inner carries the bottom bar's insets; padding the column by it keeps content from
            // sitting under the bar.
            Scaffold(bottomBar = { LatentmintBottomBar(state.section, viewModel::selectSection) }) { inner ->
                Column(Modifier.padding(inner)) {
                    StatusBanner(viewModel, state)
                    when (state.section) {
                        AppSection.CHAT -> ChatScreen(viewModel, state)
                        AppSection.HISTORY -> HistoryScreen(viewModel, state)
                        AppSection.DEVICES -> DevicesScreen(viewModel, state)
                        AppSection.SETTINGS -> SettingsScreen(viewModel, state)
                    }
                }
            }
        }
    }
}

// Error with a close button, plus a progress bar while loading.
@Composable
internal fun StatusBanner(viewModel: AppViewModel, state: LatentmintUiState) {
    // The error row and the progress bar are independent, so both can show at once.
    if (state.error.isNotBlank()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(state.error, Modifier.weight(1f).padding(start = 16.dp), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = viewModel::dismissError) { Text("关闭") }
        }
    }
    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
}

/**
 * Shared section heading used by the history, devices and settings screens.
 */
@Composable
internal fun LmHeading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}
