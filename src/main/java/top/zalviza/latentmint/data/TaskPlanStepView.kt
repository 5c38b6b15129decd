package top.zalviza.latentmint.data

/**
 * Every field is required and non-null, with no defaults.
 */
data class TaskPlanStepView(
    val id: String,
    val title: String,
    val description: String,
    val dependsOn: List<String>,
    val verification: String,
)
