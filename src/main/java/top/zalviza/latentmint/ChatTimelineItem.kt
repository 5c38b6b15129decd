/*
 * Groups an optional note with its ordered chat steps and device label.
 */
package top.zalviza.latentmint

data class ChatTimelineItem(
    val note: String = "",
    val steps: List<ChatStep> = emptyList(),
    val device: String = "",
)
