/*
 * Plain records for one run's status, timing and plan, and a replay position.
 */
package top.zalviza.latentmint.data

data class RunInfo(
    val id: String,
    val status: String,
    val startedAt: String,
    val completedAt: String,
    val plan: TaskPlanView?,
)

data class ReplayCursor(
    val afterSeq: Long,
    val hasMore: Boolean,
    val runStatus: String,
)
