package top.zalviza.latentmint

suspend fun AppViewModel.reportUploadProgress(localId: String, progress: Int) {
    // Clamps progress to 0..100 (150 becomes 100); status is always UPLOADING.
    updateAttachment(localId) { it.copy(status = AttachmentUploadStatus.UPLOADING, progress = progress.coerceIn(0, 100)) }
}
