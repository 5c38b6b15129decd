/*
 * Model connection settings where every field has a default, and source is REMOTE_API when unset.
 */
package top.zalviza.latentmint.data

data class ModelSettings(
    val baseUrl: String = "",
    val model: String = "",
    val apiKey: String = "",
    val apiKeyMasked: String = "",
    val source: String = "REMOTE_API",
    val inputCapabilities: ChatInputCapabilities = ChatInputCapabilities(),
)
