package top.zalviza.latentmint

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LatentmintApp(viewModel: AppViewModel, onStartOAuth: () -> Unit) {
    Text("placeholder")
}
