/*
 * Holds one step of a chat reply, starting in running status.
 */
package top.zalviza.latentmint

data class ChatStep(
    val id: String,
    val name: String,
    val arguments: String = "",
    val status: String = "running",
    val durationMs: Long? = null,
    val device: String = "",
)
