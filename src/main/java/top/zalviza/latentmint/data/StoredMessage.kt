package top.zalviza.latentmint.data

/**
 * runId, itemType and attachments default to empty, so callers may omit them.
 */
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
