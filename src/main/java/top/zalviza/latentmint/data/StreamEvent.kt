/*
 * Carries one streamed event as a single flat record spanning text, status, tool calls, questions,
 * plans and device tasks.
 */
package top.zalviza.latentmint.data

/**
 * Only the last four fields have defaults, so callers may omit them; three of those default to
 * null.
 */
data class StreamEvent(
    val type: String,
    val content: String,
    val conversationId: String,
    val runId: String,
    val status: String,
    val message: String,
    val callId: String,
    val name: String,
    val arguments: String,
    val durationMs: Long?,
    val success: Boolean?,
    val questionId: String,
    val question: String,
    val options: List<String>,
    val allowFreeform: Boolean,
    val questions: List<QuestionItem>,
    val errorCode: String,
    val plan: TaskPlanView? = null,
    val eventSequence: Long? = null,
    val deviceTask: DeviceTaskRef? = null,
    val inputCapabilities: ChatInputCapabilities = ChatInputCapabilities(),
)
