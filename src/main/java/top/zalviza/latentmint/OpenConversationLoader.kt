/*
 * Fetches a conversation's messages, pending question and runs in sequence and returns them as one
 * triple.
 */
package top.zalviza.latentmint

import kotlinx.coroutines.coroutineScope
import top.zalviza.latentmint.data.PendingQuestion
import top.zalviza.latentmint.data.RunInfo
import top.zalviza.latentmint.data.StoredMessage

internal class OpenConversationLoader(
    private val model: AppViewModel,
    private val conversationId: String,
) {
    suspend fun load(): Triple<List<StoredMessage>, PendingQuestion?, List<RunInfo>> = coroutineScope {
        val messages = model.api.messages(conversationId)
        val pending = model.api.pendingQuestion(conversationId)
        // A failed runs fetch falls back to an empty list, while failures of the two earlier calls
        // propagate to the caller.
        val runs = runCatching { model.api.conversationRuns(conversationId) }.getOrDefault(emptyList())
        Triple(messages, pending, runs)
    }
}
