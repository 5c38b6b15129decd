/*
 * Options sent with one chat request: a reasoning preset and attachment references.
 */
package top.zalviza.latentmint.data

data class ChatRequestOptions(
    val reasoningPreset: ReasoningPreset = ReasoningPreset.AUTO,
    val attachments: List<ChatAttachmentRef> = emptyList()
)
