/*
 * Lists the saved conversations with a refresh button, and defines ConversationRow, the tappable
 * row that DevicesScreen reuses for its session lists.
 */
package top.zalviza.latentmint

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.zalviza.latentmint.data.ConversationSummary

@Composable
internal fun HistoryScreen(viewModel: AppViewModel, state: LatentmintUiState) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { LmHeading("历史会话") }
            TextButton(viewModel::loadConversations) { Text("刷新") }
        }
        // The loading text and the list render together, so any rows already in state stay visible
        // while loading.
        if (state.historyLoading) Text("加载中…")
        state.conversations.forEach { ConversationRow(it) { viewModel.openConversation(it.id) } }
        // Shown whenever the list is empty, including while the first load is still running.
        if (state.conversations.isEmpty()) Text("暂无会话")
    }
}

/**
 * Emits a full-width clickable column and then a divider as two siblings, so it relies on the
 * caller's Column to stack them.
 */
@Composable
internal fun ConversationRow(c: ConversationSummary, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)) {
        Text(c.title)
        Text(c.updatedAt, style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider()
}
