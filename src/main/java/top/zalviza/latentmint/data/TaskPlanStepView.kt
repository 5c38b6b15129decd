/*
 * Describes one task plan step as plain strings plus a dependsOn string list.
 */
package top.zalviza.latentmint.data

data class TaskPlanStepView(
    val id: String,
    val title: String,
    val description: String,
    val dependsOn: List<String>,
    val verification: String,
)
