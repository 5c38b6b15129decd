/*
 * Tracks one picked attachment through upload, from a placeholder name in PREPARING status until a
 * remote view is set.
 */
package top.zalviza.latentmint

import top.zalviza.latentmint.data.ChatAttachmentView

data class PendingChatAttachment(
    val localId: String,
    val uri: String,
    val filename: String = "正在读取附件…",
    val mimeType: String = "",
    val sizeBytes: Long = 0,
    val status: AttachmentUploadStatus = AttachmentUploadStatus.PREPARING,
    val progress: Int = 0,
    val remote: ChatAttachmentView? = null,
    val error: String = "",
) {
    /**
     * READY with a null remote still counts as not ready.
     */
    val ready: Boolean get() = status == AttachmentUploadStatus.READY && remote != null
}
