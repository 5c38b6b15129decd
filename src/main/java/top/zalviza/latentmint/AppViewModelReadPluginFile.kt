/*
 * Reads a picked plugin file on the IO dispatcher, returning its display name and bytes.
 */
package top.zalviza.latentmint

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.readPluginFile(uri: Uri): Pair<String, ByteArray> = withContext(Dispatchers.IO) {
    val resolver = getApplication<android.app.Application>().contentResolver
    // If the query gives no name, plugin.jar is used, so the extension check passes.
    val name = resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: "plugin.jar"
    require(name.lowercase().endsWith(".jar")) { "请选择 .jar 插件" }
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取插件文件")
    // The cap is 20,971,520 bytes, checked only after the whole stream is read.
    require(bytes.size <= 20 * 1024 * 1024) { "插件不能超过 20MB" }
    name to bytes
}
