package top.zalviza.latentmint.data

/**
 * updatedAt is held as a String; no date parsing happens here.
 */
data class ConversationSummary(
    val id: String,
    val title: String,
    val updatedAt: String
)
