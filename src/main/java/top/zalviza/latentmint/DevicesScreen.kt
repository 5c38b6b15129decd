/*
 * Shows either the device list or one device's detail, chosen by whether state.selectedDeviceId is
 * null; selectDevice switches between them in both directions. The detail view lists capabilities
 * with enable switches, a plugin upload picker, the device's user and delegated conversations, and
 * a button that starts a chat with it. Every change goes through AppViewModel.
 */
package top.zalviza.latentmint

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DevicesScreen(viewModel: AppViewModel, state: LatentmintUiState) {
    // The picker is opened for any MIME type; a cancelled pick yields null and nothing is
    // uploaded.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(viewModel::uploadPlugin) }
    val small = MaterialTheme.typography.bodySmall
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val id = state.selectedDeviceId
        if (id == null) {
            LmHeading("设备")
            state.devices.forEach { d ->
                Column(Modifier.fillMaxWidth().clickable { viewModel.selectDevice(d.id) }.padding(vertical = 6.dp)) {
                    Text(d.name)
                    Text("${d.mode} · ${if (d.online) "在线" else "离线"} · ${d.capabilities} 项能力", style = small)
                }
                HorizontalDivider()
            }
            if (state.devices.isEmpty()) Text("暂无设备")
        } else {
            TextButton({ viewModel.selectDevice(null) }) { Text("返回") }
            // Falls back to the raw id when the device is missing from the list.
            Text(state.devices.firstOrNull { it.id == id }?.name ?: id, style = MaterialTheme.typography.titleLarge)
            // The lists below render even while loading, from whatever state currently holds.
            if (state.deviceDetailLoading) Text("加载中…")
            LmHeading("能力")
            state.selectedDeviceCapabilities.forEach { c ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(c.displayName)
                        Text(c.description, style = small)
                        Text("来源：${c.sourceName} (${c.sourceType})", style = small)
                    }
                    // The switch reflects c.enabled, so a toggle shows only once state is updated;
                    // the handler passes the whole capability plus the new value.
                    Switch(c.enabled, { viewModel.setCapabilityEnabled(c, it) })
                }
            }
            Button({ pick.launch(arrayOf("*/*")) }) { Text("上传插件") }
            if (state.pluginUploading) Text("正在上传插件…")
            LmHeading("用户会话")
            // Both session kinds open through openConversation with the summary's id, the same
            // call HistoryScreen uses.
            state.deviceUserSessions.forEach { ConversationRow(it) { viewModel.openConversation(it.id) } }
            LmHeading("委派会话")
            state.deviceDelegatedSessions.forEach { ConversationRow(it) { viewModel.openConversation(it.id) } }
            // Hands this device's id to chatWithDevice; ChatScreen's banner is driven by
            // state.chatDeviceId.
            Button({ viewModel.chatWithDevice(id) }) { Text("与此设备对话") }
        }
    }
}
