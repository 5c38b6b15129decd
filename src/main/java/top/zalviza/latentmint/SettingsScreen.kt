/*
 * Shows the signed-in account and gateway, the model settings form, the login sessions and the
 * update check. Text fields are controlled by state.settings: each keystroke copies the settings
 * with one field changed and passes it to editSettings, so a field only shows the change once a
 * new state comes back. Saving and model discovery are separate button calls.
 */
package top.zalviza.latentmint

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsScreen(viewModel: AppViewModel, state: LatentmintUiState) {
    // Read during composition so the download button can start an activity later.
    val context = LocalContext.current
    val settings = state.settings
    val field = Modifier.fillMaxWidth()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        state.session?.let {
            Text(it.displayName, style = MaterialTheme.typography.titleLarge)
            Text(it.email)
        }
        Text("网关：${state.gatewayBaseUrl}")
        OutlinedButton(viewModel::logout) { Text("退出登录") }
        if (state.authNotice.isNotBlank()) Text(state.authNotice, color = MaterialTheme.colorScheme.primary)

        LmHeading("模型设置")
        OutlinedTextField(settings.baseUrl, { viewModel.editSettings(settings.copy(baseUrl = it)) }, field, label = { Text("Base URL") }, singleLine = true)
        OutlinedTextField(settings.model, { viewModel.editSettings(settings.copy(model = it)) }, field, label = { Text("模型") }, singleLine = true)
        OutlinedTextField(
            settings.apiKey, { viewModel.editSettings(settings.copy(apiKey = it)) }, field, label = { Text("API Key") }, singleLine = true,
            supportingText = if (settings.apiKeyMasked.isNotBlank()) ({ Text("当前：${settings.apiKeyMasked}") }) else null,
        )
        Text("来源：${settings.source}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(viewModel::discoverModels) { Text("列出模型") }
            Button(viewModel::saveSettings) { Text("保存设置") }
        }
        if (state.modelsLoading) Text("正在获取模型…")
        // Tapping a discovered model writes it into the model field through editSettings, the same
        // path as typing.
        state.availableModels.forEach { m ->
            Text(m, Modifier.fillMaxWidth().clickable { viewModel.editSettings(settings.copy(model = m)) }.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.primary)
        }

        LmHeading("登录设备")
        // One line per entry in state.sessions: client, device and expiry.
        state.sessions.forEach { Text("${it.client} · ${it.device} · 到期 ${it.expiresAt}") }

        LmHeading("版本更新")
        Text("当前版本 ${BuildConfig.VERSION_NAME}")
        Button(viewModel::checkUpdate) { Text("检查更新") }
        if (state.updateChecking) Text("正在检查…")
        val u = state.update
        // Order matters: an error hides any available update, and the up-to-date line needs
        // checkedAtMs above 0, so nothing shows before the first completed check.
        when {
            u.error.isNotBlank() -> Text("检查更新失败：${u.error}", color = MaterialTheme.colorScheme.error)
            u.available -> {
                Text("新版本 ${u.latestVersion}", style = MaterialTheme.typography.titleSmall)
                if (u.notes.isNotBlank()) Text(u.notes)
                if (u.mandatory) Text("必须更新", color = MaterialTheme.colorScheme.error)
                Text("发布于 ${u.publishedAt}")
                // runCatching swallows any exception from startActivity, such as no app able to
                // open the URL, leaving the screen unchanged.
                TextButton({ runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.downloadUrl))) } }) { Text("下载") }
            }
            u.checkedAtMs > 0 -> Text("已是最新版本")
        }
    }
}
