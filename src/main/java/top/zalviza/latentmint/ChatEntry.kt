package top.zalviza.latentmint

import top.zalviza.latentmint.data.ChatAttachmentView
import top.zalviza.latentmint.data.TaskPlanView

data class ChatEntry(
    val role: String,
    val content: String,
    val streaming: Boolean = false,
    /** Trace items, each holding a group of steps. */
    val timeline: List<ChatTimelineItem> = emptyList(),
    /** Run status such as SUCCEEDED or FAILED; empty by default. */
    val runStatus: String = "",
    /** Duration of the run in milliseconds; null when unknown. */
    val runDurationMs: Long? = null,
    /** Short live status text. */
    val activityStatus: String = "",
    val plan: TaskPlanView? = null,
    val runId: String = "",
    val attachments: List<ChatAttachmentView> = emptyList(),
) {
    val allSteps: List<ChatStep>
        get() = timeline.flatMap { it.steps }

    /**
     * Auto-approved plans are hidden and so never await review.
     */
    val visiblePlan: TaskPlanView?
        get() = plan?.takeUnless { it.status == "AUTO_APPROVED" }

    /**
     * Review is pending only when the plan and the run agree. Either status alone is not enough.
     */
    val awaitingPlanReview: Boolean
        get() = visiblePlan?.status == "PENDING_REVIEW" && runStatus == "WAITING_APPROVAL"
}
