package top.zalviza.latentmint.data

/**
 * Both fields have defaults, so ChatRequestOptions() means AUTO reasoning with no attachments.
 */
data class ChatRequestOptions(
    val reasoningPreset: ReasoningPreset = ReasoningPreset.AUTO,
    val attachments: List<ChatAttachmentRef> = emptyList()
)
