package top.zalviza.latentmint.data

/**
 * Reference to an attachment by its id, with optional name and MIME type.
 */
data class ChatAttachmentRef(
    val attachmentId: String,
    val name: String = "",
    val mimeType: String = "",
)
