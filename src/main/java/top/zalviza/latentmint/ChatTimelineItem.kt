package top.zalviza.latentmint

/**
 * Every field has a default, so an item may hold only a note or only steps.
 */
data class ChatTimelineItem(
    val note: String = "",
    val steps: List<ChatStep> = emptyList(),
    val device: String = "",
)
