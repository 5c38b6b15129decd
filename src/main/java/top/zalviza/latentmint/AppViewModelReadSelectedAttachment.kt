/*
 * Passes a URI to readSelectedAttachment and returns its SelectedAttachment unchanged.
 */
package top.zalviza.latentmint

import android.net.Uri

suspend fun AppViewModel.readSelectedAttachmentFor(uri: Uri): SelectedAttachment {
    return readSelectedAttachment(uri)
}
