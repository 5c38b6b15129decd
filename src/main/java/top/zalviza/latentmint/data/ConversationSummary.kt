/*
 * Listing entry for a conversation: its id, title and last-update text.
 */
package top.zalviza.latentmint.data

data class ConversationSummary(
    val id: String,
    val title: String,
    val updatedAt: String
)
