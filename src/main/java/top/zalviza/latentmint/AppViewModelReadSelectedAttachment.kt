package top.zalviza.latentmint

import android.net.Uri

/**
 * Thin wrapper; anything readSelectedAttachment throws reaches the caller unchanged.
 */
suspend fun AppViewModel.readSelectedAttachmentFor(uri: Uri): SelectedAttachment {
    return readSelectedAttachment(uri)
}
