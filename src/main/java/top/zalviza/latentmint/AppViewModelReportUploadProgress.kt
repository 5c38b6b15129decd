/*
 * Marks an attachment as uploading with progress clamped to 0–100, so 130 becomes 100.
 */
package top.zalviza.latentmint

suspend fun AppViewModel.reportUploadProgress(localId: String, progress: Int) {
    updateAttachment(localId) { it.copy(status = AttachmentUploadStatus.UPLOADING, progress = progress.coerceIn(0, 100)) }
}
