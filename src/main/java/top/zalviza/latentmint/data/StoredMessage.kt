/*
 * Holds one stored chat message as plain values; durationMs is nullable, and runId, itemType and
 * attachments default to empty.
 */
package top.zalviza.latentmint.data

data class StoredMessage(
    val role: String,
    val content: String,
    val toolCalls: String,
    val toolName: String,
    val metadata: String,
    val durationMs: Long?,
    val runId: String = "",
    val itemType: String = "",
    val attachments: List<ChatAttachmentView> = emptyList(),
)
