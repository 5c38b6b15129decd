/*
 * One prompt with optional labelled choices; freeform answers stay allowed unless turned off.
 */
package top.zalviza.latentmint.data

data class QuestionItem(
    val question: String,
    val options: List<QuestionOption> = emptyList(),
    val allowFreeform: Boolean = true,
)

data class QuestionOption(
    val label: String,
    val description: String = "",
)
