package top.zalviza.latentmint.data

/**
 * Attachment metadata for display.
 */
data class ChatAttachmentView(
    val id: String,
    val filename: String,
    val mimeType: String,
    val kind: ChatAttachmentKind,
    val sizeBytes: Long,
    val width: Int? = null,
    val height: Int? = null,
    val pageCount: Int? = null,
    val status: String = "READY",
    val contentUrl: String = "",
)
