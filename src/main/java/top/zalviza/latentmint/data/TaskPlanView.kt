package top.zalviza.latentmint.data

/**
 * Snapshot of one plan version.
 */
data class TaskPlanView(
    val runId: String,
    val version: Int,
    val status: String,
    val summary: String,
    val risk: String,
    val scope: List<String>,
    val constraints: List<String>,
    val verification: List<String>,
    val steps: List<TaskPlanStepView>,
    val feedback: String
)
