package top.zalviza.latentmint

/**
 * Attachment the user has picked, held in memory with its raw bytes.
 */
data class SelectedAttachment(
    val filename: String,
    val mimeType: String,
    val bytes: ByteArray,
)
